/*
 * Request record with type tag 86 that sends a KeyPair and a PasswordVerifier and expects a
 * ByteContainerEightySeven back. The record is its own RegistrationHandler: when the decoded
 * reply's handle is called with it, handle(ByteSlice) stores a new container around the slice in
 * bytes. The partition key is derived from the KeyPair only, so the verifier has no part in it.
 * readError checks codes 1801, 1802 and 1842 in that order, mapping them to
 * ElementNeverExistedException, ElementDeletedException and InvalidPasswordException.
 */
package app.wire.entries;

import app.access.KeyPair;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.metadata.PasswordVerifier;
import errors.ElementDeletedException;
import errors.ElementNeverExistedException;
import errors.InvalidPasswordException;
import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.RegistrationHandler;
import rpc.errors.RemoteException;

public class KeyPasswordElement extends BaseRecord implements RegistrationHandler {
    private ByteContainerEightySeven bytes;
    private KeyPair keyKey1;
    private PasswordVerifier passwordVerification2;

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.keyKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 86;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void handle(ByteSlice slice) {
        this.bytes = new ByteContainerEightySeven(slice);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // Peek at the error code without advancing the buffer
        short type = buffer.getShort(buffer.position());
        // Because the code was read with an absolute index, each exception constructor still sees
        // the buffer at the start of the error.
        if (1801 == type) {
            return new ElementNeverExistedException(buffer);
        }
        if (1802 == type) {
            return new ElementDeletedException(buffer);
        }
        if (1842 == type) {
            return new InvalidPasswordException(buffer);
        }
        return super.readError(buffer);
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new ByteContainerEightySeven(buffer);
    }

    public KeyPasswordElement(KeyPair keyKey1, PasswordVerifier passwordVerification2) {
        this.keyKey1 = keyKey1;
        this.passwordVerification2 = passwordVerification2;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        if (this.keyKey1 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.keyKey1.write(buffer);
        }
        // The verifier is written through its own toBytes rather than a write method, behind the
        // same 0 or 1 presence flag as the key.
        if (this.passwordVerification2 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.passwordVerification2.toBytes(buffer);
        }
    }

    @Override
    public String toString() {
        String ret = super.toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\tkeykey1: ").append(this.keyKey1).append("\n").toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\tpasswordverification2: ").append(this.passwordVerification2).append("\n").toString();
    }
}
