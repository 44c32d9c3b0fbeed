/*
 * A future for a boolean reply: setAcknowledged stores the autoboxed flag through setValue, and
 * awaitWithTimeout or signal wait for it, casting it back to Boolean.
 */
package net.zalvilix;

import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class FlagHolder
extends ResultFuture
implements AcknowledgeListener {
	@Override
	public final Object awaitWithTimeout(final int timeout)
		throws TimeoutException {
		return fetchFlag(timeout);
	}
	
	private Boolean fetchFlag(final int timeout)
		throws TimeoutException {
		try {
			return (Boolean) super.awaitWithTimeout(timeout);
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Passes 0 as the timeout and rethrows any TimeoutException unchecked, so checkAccess in
	 * RemoteCallService can block here without declaring checked exceptions.
	 */
	public final boolean signal() {
		try {
			return fetchFlag(0);
		} catch (TimeoutException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public final void setAcknowledged(final boolean result) {
		super.setValue(result);
	}
}
