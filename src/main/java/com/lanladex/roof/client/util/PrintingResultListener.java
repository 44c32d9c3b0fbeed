package com.lanladex.roof.client.util;

import futures.l_2;

import java.util.Collection;

final class PrintingResultListener implements l_2
{
	@Override
	public final void a(Object result)
	{
		// Expects a Collection. Any other non-null result throws ClassCastException.
		Collection<?> caps = (Collection<?>) result;
		System.out.println(caps);
	}

	@Override
	public final void a(Throwable error)
	{
		error.printStackTrace();
	}
}
