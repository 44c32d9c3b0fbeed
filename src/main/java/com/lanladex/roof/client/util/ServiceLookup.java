/*
 * Gives out services by exact class: a new LookupHandle for Lookup, a new OsPlatformCode for
 * ByteSupplier, and null for any other class.
 */
package com.lanladex.roof.client.util;

import sysinfo.ByteSupplier;
import sysinfo.Lookup;

final class ServiceLookup implements sysinfo.ServiceLookup
{
	final LookupProvider backbone;

	ServiceLookup(LookupProvider backbone)
	{
		this.backbone = backbone;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final <T> T getService(Class<T> name)
	{
		if (name == Lookup.class)
			return (T) new LookupHandle(this);
		else if (name == ByteSupplier.class)
			return (T) new OsPlatformCode(this);

		return null;
	}
}
