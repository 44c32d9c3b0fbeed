package net.zalvilix;

import app.change.PairRelation;
import app.lock.request.SignatureTypeMessage;
import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

/**
 * Typed future, so no cast is needed; getItems stands for signal(). SignatureTypeMessage passes
 * through awaitWithTimeout, and other RemoteExceptions are wrapped.
 */
public final class ItemsHolder
extends ResultFuture<PairRelation[]>
implements ItemsListener {
	@Override
	public final PairRelation[] awaitWithTimeout(final int ms)
		throws TimeoutException, SignatureTypeMessage {
		return fetchItems(ms);
	}
	
	private PairRelation[] fetchItems(final int ms)
		throws TimeoutException, SignatureTypeMessage {
		try {
			return super.awaitWithTimeout(ms);
		} catch (SignatureTypeMessage e) {
			throw e;
		} catch (RemoteException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Waits without a time limit, as get(): an interrupt and a connection error reach the caller.
	 */
	public final PairRelation[] getItems() throws InterruptedException, ChainedIOException {
		return get();
	}

	@Override
	public final void onItems(final PairRelation[] array) {
		super.setValue(array);
	}
}
