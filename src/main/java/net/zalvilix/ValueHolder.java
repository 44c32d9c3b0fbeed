/*
 * A future for a LinkedRecord reply: onValue stores it through setValue, and awaitWithTimeout or
 * signal wait for it, wrapping any RemoteException from the wait in a RuntimeException.
 */
package net.zalvilix;

import app.access.LinkedRecord;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class ValueHolder
extends ResultFuture
implements ValueListener {
	@Override
	public final Object awaitWithTimeout(final int timeout)
		throws TimeoutException {
		return fetchValue(timeout);
	}
	
	private LinkedRecord fetchValue(final int timeout)
		throws TimeoutException {
		try {
			return (LinkedRecord) super.awaitWithTimeout(timeout);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes 0 as the timeout and rethrows any TimeoutException unchecked; fetchReply in
	 * RemoteCallService blocks here after submitting its request.
	 */
	public final LinkedRecord signal() {
		try {
			return fetchValue(0);
		} catch (TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void onValue(final LinkedRecord result) {
		super.setValue(result);
	}
}
