/*
 * Request record with type tag 84 that sends an int, a KeyPair and a PasswordVerifier and expects
 * a ByteContainerEightyFive as the reply. As its own HeartbeatHandler, it receives the reply's
 * slice through elementUpdated and stores a new container wrapping it. Partitioning uses the
 * KeyPair alone. readError turns code 1802 into ElementDeletedException and 1842 into
 * InvalidPasswordException; every other code goes to BaseRecord.
 */
package app.wire.entries;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.metadata.PasswordVerifier;
import errors.ElementDeletedException;
import errors.InvalidPasswordException;
import java.nio.ByteBuffer;
import protocol.messages.ByteSlice;
import protocol.messages.HeartbeatHandler;
import rpc.errors.RemoteException;

public class KeyPasswordIntElement extends BaseRecord implements HeartbeatHandler {
    private ByteContainerEightyFive bytes;
    private KeyPair keyKey1;
    private PasswordVerifier passwordVerification2;
    private int int3;

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.keyKey1);
    }

    @Override
    public final byte getType() {
        return (byte) 84;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void elementUpdated(ByteSlice slice) {
        this.bytes = new ByteContainerEightyFive(slice);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        // Peek at the error code without advancing the buffer
        short type = buffer.getShort(buffer.position());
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
        return new ByteContainerEightyFive(buffer);
    }

    public KeyPasswordIntElement(KeyPair keyKey1, PasswordVerifier passwordVerification2, int int3) {
        this.keyKey1 = keyKey1;
        this.passwordVerification2 = passwordVerification2;
        this.int3 = int3;
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        assert buffer != null;
        // Unlike the other requests here, the int is written first, straight after the base fields
        // and before the flagged key and verifier, so a reader must follow the order base, int3,
        // flag, key, flag, verifier.
        Serializer.writeInt(this.int3, buffer);
        if (this.keyKey1 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.keyKey1.write(buffer);
        }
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
        // toString lists the fields in the same order they are written.
        ret = new StringBuilder(String.valueOf(ret)).append("\t\tint3: ").append(this.int3).append("\n").toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\tkeykey1: ").append(this.keyKey1).append("\n").toString();
        return new StringBuilder(String.valueOf(ret)).append("\t\tpasswordverification2: ").append(this.passwordVerification2).append("\n").toString();
    }
}
