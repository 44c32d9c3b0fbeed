/*
 * Supplies the detected operating system as a byte: 0 for VISTA or XP, 1 for OSX, 2 for LINUX, -1
 * otherwise; detection repeats on every get.
 */
package com.lanladex.roof.client.util;

import app.platform.OperatingSystem;

import sysinfo.ByteSupplier;

final class OsPlatformCode implements ByteSupplier
{
	final ServiceLookup lookup;

	OsPlatformCode(ServiceLookup lookup)
	{
		this.lookup = lookup;
	}

	@Override
	public final byte get()
	{
		OperatingSystem osEnum = OperatingSystem.detect();
		switch (osEnum)
		{
		case VISTA:
		case XP:
			return 0;
		case OSX:
			return 1;
		case LINUX:
			return 2;
		default:
			return -1;
		}
	}
}
