/*
 * Prints a successful result, cast to Collection so any other type throws ClassCastException, and
 * prints the stack trace of a failure.
 */
package com.lanladex.roof.client.util;

import futures.Callback;

import java.util.Collection;

final class PrintingResultListener implements Callback
{
	@Override
	public final void onSuccess(Object result)
	{
		Collection<?> caps = (Collection<?>) result;
		System.out.println(caps);
	}

	@Override
	public final void onFailure(Throwable error)
	{
		error.printStackTrace();
	}
}
