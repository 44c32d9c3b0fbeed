package app.fault;

/**
 * An update was refused, which aborts the transaction that made it.
 */
public class UpdateRejectedException extends FacadeBaseException {

	public UpdateRejectedException(String message) {
		super(message);
	}
}
