package app.queue;

import app.change.PairRelation;

/**
 * Forwards conflicts to the session's conflict reporter on the executor.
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
        owner.getSession().getConflictReporter().report(errors);
    }
}
