package app.queue;

import app.change.PairRelation;

/**
 * Hands the relations a commit reported to the session's pair manager, on the executor.
 */
final class ErrorReportTask implements Runnable {
    final Transaction owner;
    private final PairRelation[] errors;

    ErrorReportTask(Transaction owner, PairRelation[] errors) {
        this.owner = owner;
        this.errors = errors;
    }

    @Override
    public final void run() {
        owner.getSession().getPairManager().applyUpdates(errors);
    }
}
