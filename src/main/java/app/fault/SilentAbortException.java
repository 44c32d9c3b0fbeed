package app.fault;

/**
 * denotes a silent abort of a transaction
 */
public final class SilentAbortException extends AbortException {

}
