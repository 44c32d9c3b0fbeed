package protocol.messages;

import app.stamp.ElementStamp;
import errors.StampStoreException;
import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Waits for the element stamp of a result reply sent with visitResultPayload.
 */
public final class ResultPayloadClient extends ResultFuture<ElementStamp> implements ResultPayloadHandler {

	@Override
	public final void elementUpdated(ElementStamp stamp) {
		setValue(stamp);
	}

	/**
	 * Blocks until the stamp came. A failed request or an interrupt becomes a StampStoreException.
	 */
	public final ElementStamp signal() throws StampStoreException {
		try {
			return awaitResult();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw failed(e);
		} catch (ChainedIOException | RemoteException e) {
			throw failed(e);
		}
	}

	private static StampStoreException failed(Exception cause) {
		return new StampStoreException("The stamp request failed", cause);
	}
}
