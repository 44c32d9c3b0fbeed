package app.fault;

import app.queue.Transaction;

/**
 * abort that keeps the transaction it belongs to
 */
public final class PartialFailure extends AbortException {

    private final Transaction context;

    /**
     * Passes the cause up as the message source and keeps the aborted transaction.
     */
    public PartialFailure(Throwable e, Transaction context) {
        super(e);
        this.context = context;
    }

}
