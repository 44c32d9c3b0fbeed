/*
 * A future for a CountryCode reply: onItem stores it through setValue, and awaitWithTimeout or
 * signal wait for it, wrapping any RemoteException from the wait in a RuntimeException.
 */
package net.zalvilix;

import app.codec2.CountryCode;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class ItemHolder
extends ResultFuture
implements ItemListener {
	@Override
	public final Object awaitWithTimeout(final int timeout)
		throws TimeoutException {
		return fetchItem(timeout);
	}
	
	private CountryCode fetchItem(final int timeout)
		throws TimeoutException {
		try {
			return (CountryCode) super.awaitWithTimeout(timeout);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Passes 0 as the timeout and rethrows any TimeoutException unchecked; queryStatus in
	 * RemoteCallService blocks here after submitting its request.
	 */
	public final CountryCode signal() {
		try {
			return fetchItem(0);
		} catch (TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void onItem(final CountryCode result) {
		super.setValue(result);
	}
}
