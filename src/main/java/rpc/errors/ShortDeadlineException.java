package rpc.errors;

/* as the cause of a DeadlineException this gives it a short deadline */
public final class ShortDeadlineException extends Exception {
	public ShortDeadlineException() {}
	public ShortDeadlineException(String m) {super(m);}
}
