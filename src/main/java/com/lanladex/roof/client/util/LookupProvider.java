/*
 * Status provider that returns a new ServiceLookup bound to itself on each call.
 */
package com.lanladex.roof.client.util;

import app.status.StatusProvider;

final class LookupProvider implements StatusProvider
{
	@Override
	public final sysinfo.ServiceLookup getStatusInfo()
	{
		return new ServiceLookup(this);
	}
}
