/*
 * Collects the single outcome of one stored transaction sent to the back end, so that the executor
 * loop can apply it later. handle, onException, onProtocolError and onConnectionError each store a
 * response, a failure or a rejection and wake the executor. Assertions check that no earlier
 * outcome was stored. process, called from commitPending, then does one of four things: it returns
 * false while nothing has arrived, rethrows a rejection, applies a response as the commit, or
 * reports a failure to the request.
 */
package app.queue;

import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.messages.StatusNoticeHandler;
import errors.ElementKeyError;
import errors.ItemArrayMessage;
import errors.BadMachineStampException;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Handles the outcome of a transaction issued to the back-end and stores it
 * here. There are always two steps: First store a Transaction result and then
 * process it.
 */
class TransactionHandler implements StatusNoticeHandler {

    private final MetaExecutor host;

    private final Transaction request;

    private MetaTransactionResponse response;

    private Exception failure;

    private ChainedIOException rejection;

    public TransactionHandler(MetaExecutor host, Transaction request) {
        assert null != request;
        this.host = host;
        this.request = request;
    }

    @Override
    public final void handle(MetaTransactionResponse response) {
        assert null == this.response && null == failure && null == rejection : response
                + "\n" + failure + "\n" + rejection;
        this.response = response;
        // Wakes the loop so that commitPending picks up the response on its next pass.
        host.wakeUp();
    }

    private final static Logger log = LoggerFactory
            .getLogger(TransactionHandler.class);

    @Override
    public final void onProtocolError(RemoteException failure) {
        onException(failure);
    }

    public synchronized final void onException(Exception failure) {
        assert null == response && null == this.failure && null == rejection : response
                + "\n" + this.failure + "\n" + rejection;
        this.failure = failure;
        host.wakeUp();
    }

    @Override
    public synchronized final void onConnectionError(ChainedIOException rejection) {
        assert null == response && null == failure && null == this.rejection : response
                + "\n" + failure + "\n" + this.rejection;

        // In debug mode a connection error becomes an ordinary failure. It then reaches
        // request.onError instead of making commitPending delay the queue for 60 s.
        if (Transaction.isDebug()) {
            failure = rejection;
        } else {
            this.rejection = rejection;
        }
        host.wakeUp();
    }

    public final boolean process(MetaManager context, NotificationListener approvals)
            throws ChainedIOException {
        boolean result = true;
        if (failure != null || rejection != null || response != null) {
            // A rejection is checked first. Throwing it makes commitPending drop this handler and
            // push retryAfter ahead.
            if (rejection != null)
                throw rejection;
            else if (response != null)
                request.applyCommit(context, response, approvals);
            else {
                // Three failure kinds get extra handling before onError. Missed-approval items are
                // applied and stale entries evicted. Existing-key and bad-stamp errors go to the
                // executor's IdGenerator. Every failure then reaches request.onError.
                if (failure instanceof ItemArrayMessage) {
                    final ItemArrayMessage imperfectLegacyHintMessage = (ItemArrayMessage) failure;
                    log.warn("Needed hint from missed approval for {}", request);
                    host.getContext().applyUpdates(request.getKey(),
                            imperfectLegacyHintMessage.getItems());
                    context.evictStale(request.getKey(),
                            imperfectLegacyHintMessage.getItems());
                } else if (failure instanceof ElementKeyError) {
                    final ElementKeyError error = (ElementKeyError) failure;
                    host.getStore().handleElementExists(error);
                } else if (failure instanceof BadMachineStampException) {
                    host.getStore().handleBadStamp((BadMachineStampException) failure);
                }
                request.onError(failure);
            }
        } else
            result = false;

        return result;
    }

}
