/*
 * Reply message of type 37 that carries an optional private key, public key and machine id. The
 * buffer constructor and toBytes use the same layout: for each of the three, in that order, a
 * presence byte of 0 for null, or 1 followed by the encoded value. handle passes the three values
 * to a KeyPairCallback, so the handler it is given must implement that interface.
 */
package messages2;

import app.access.MachineId;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import callbacks.KeyPairCallback;

import java.nio.ByteBuffer;

public class KeyPairMessage extends BaseResponse {
    /**
     * False when assertions are on for this class, which makes the null-buffer checks throw
     * AssertionError.
     */
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !KeyPairMessage.class.desiredAssertionStatus();
    }

    private PrivateKey privateKey;
    private PublicKey publicKey;
    private MachineId machineId;

    public KeyPairMessage(PrivateKey key, PublicKey publicKey, MachineId machineId) {
        this.privateKey = key;
        this.publicKey = publicKey;
        this.machineId = machineId;
    }

    /**
     * Casts the handler to KeyPairCallback; a handler of any other type causes a
     * ClassCastException.
     */
    @Override
    public final void handle(Object handler) {
        ((KeyPairCallback) handler).accept(this.privateKey, this.publicKey, this.machineId);
    }

    @Override
    public final byte getType() {
        return (byte) 37;
    }

    public KeyPairMessage(ByteBuffer buffer) {
        // The base class reads its part first, so the three optional values start at the buffer
        // position it leaves.
        super(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // Any nonzero presence byte counts as present; only 0 means null.
        if (buffer.get() == 0) {
            this.privateKey = null;
        } else {
            this.privateKey = PrivateKey.decode(buffer);
        }
        if (buffer.get() == 0) {
            this.publicKey = null;
        } else {
            this.publicKey = PublicKey.decode(buffer);
        }
        if (buffer.get() == 0) {
            this.machineId = null;
        } else {
            this.machineId = MachineId.read(buffer);
        }
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // Writes the same flag-then-value sequence that the buffer constructor reads, so the order
        // of the three must match in both.
        if (this.privateKey == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.privateKey.writeTo(buffer);
        }
        if (this.publicKey == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.publicKey.writeTo(buffer);
        }
        if (this.machineId == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.machineId.write(buffer);
        }
    }

    @Override
    public String toString() {
        String str = super.toString();
        // Each value is appended on its own tab-indented line after the base text.
        str = String.valueOf(str) + "\t\tasymmetricprivatekey0: " + this.privateKey + "\n";
        str = String.valueOf(str) + "\t\tasymmetricpublickey1: " + this.publicKey + "\n";
        return String.valueOf(String.valueOf(str)) + "\t\tmachineid2: " + this.machineId + "\n";
    }
}
