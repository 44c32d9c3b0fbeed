package rpc.errors;

/**
 * Default factory that create code library thrown exceptions
 */
public final class DefaultExceptionFactory extends ExceptionFactory2 {
	@Override
	protected final RemoteException createType(short type) {
		RemoteException ex = null;
		switch (type) {
		case -1:
			ex = new RemoteException();
			break;
		case -2:
			ex = new ReservedCodeException();
			break;
		}
		return ex;
	}
}
