package protocol.messages;

import app.queue.MetaTransactionResponse;
import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Waits for the answer to a transaction sent with visitStatusNotice.
 */
public final class StatusNoticeClient extends ResultFuture<MetaTransactionResponse> implements StatusNoticeHandler {

	@Override
	public final void handle(MetaTransactionResponse response) {
		setValue(response);
	}

	/**
	 * Blocks until the answer came; a connection error or an interrupt is passed on as a
	 * RemoteException.
	 */
	public final MetaTransactionResponse getResponse() throws RemoteException {
		try {
			return awaitResult();
		} catch (ChainedIOException e) {
			throw new RemoteException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RemoteException(e);
		}
	}
}
