package vat;

import rpc.errors.RemoteException;

/**
 * The type id is fixed for this class and is not derived from the message.
 */
public final class InvalidVatException extends RemoteException {

    /**
     * The rejected input goes into the message as given, so a null prints as "null".
     */
    public InvalidVatException(String vatNumber) {
        super(String.format("The given vat: %s is not a valid one", vatNumber), null);
    }

    @Override
    public final short getTypeId() {
        return 1849;
    }
}
