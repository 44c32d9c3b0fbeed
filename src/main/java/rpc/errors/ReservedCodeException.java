package rpc.errors;

/** exception with the type code -2 */
public final class ReservedCodeException extends RemoteException {
	
	@Override
	public final short getTypeId() {
		return -2;
	}
}
