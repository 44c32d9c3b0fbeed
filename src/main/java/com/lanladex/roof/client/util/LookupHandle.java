/*
 * Lookup service that only keeps the ServiceLookup which created it.
 */
package com.lanladex.roof.client.util;

import sysinfo.Lookup;

final class LookupHandle implements Lookup
{
	final ServiceLookup lookup;

	LookupHandle(ServiceLookup lookup)
	{
		this.lookup = lookup;
	}
}
