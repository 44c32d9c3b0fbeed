/*
 * Request message of type 36 that carries a weight, a count, an optional name and an optional
 * symmetric key, and expects a KeyPairMessage reply, which createResponse builds from the buffer.
 * It is not broadcast and uses PartitionKey.ZERO. It also implements KeyPairCallback and keeps any
 * reply passed to accept as a KeyPairMessage.
 */
package messages2;

import app.access.MachineId;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.security.SymmetricKey;
import callbacks.KeyPairCallback;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public class SymmetricKeyMessage extends TypedMessage implements KeyPairCallback {
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !SymmetricKeyMessage.class.desiredAssertionStatus();
    }

    private SymmetricKey symmetricKey;
    private double weight;
    private KeyPairMessage keyPairMessage;
    private String name;
    private int count;

    public SymmetricKeyMessage(SymmetricKey symmetricKey, String name, int count) {
        this.symmetricKey = symmetricKey;
        this.name = name;
        this.count = count;
        // The constructor takes no weight, so every message built here writes 0.0 for it.
        this.weight = 0.0;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final byte getType() {
        return (byte) 36;
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new KeyPairMessage(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        return super.readError(buffer);
    }

    @Override
    public final void accept(PrivateKey asymmetricPrivateKey, PublicKey asymmetricPublicKey, MachineId machineId) {
        this.keyPairMessage = new KeyPairMessage(asymmetricPrivateKey, asymmetricPublicKey, machineId);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // Body order is weight as a double, count as an int, then a presence byte and the name,
        // then a presence byte and the key; a null value writes only its 0 byte.
        Serializer.writeDouble(this.weight, buffer);
        Serializer.writeInt(this.count, buffer);
        if (this.name == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            Serializer.writeString(this.name, buffer);
        }
        if (this.symmetricKey == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            // After its 1 flag the key writes itself through writeTo.
            this.symmetricKey.writeTo(buffer);
        }
    }

    @Override
    public String toString() {
        String str = super.toString();
        // Fields are listed in the order toBytes writes them, one tab-indented line each.
        str = String.valueOf(str) + "\t\tdouble4: " + this.weight + "\n";
        str = String.valueOf(str) + "\t\tint3: " + this.count + "\n";
        str = String.valueOf(str) + "\t\tstring2: " + this.name + "\n";
        return String.valueOf(String.valueOf(str)) + "\t\tsymmetrickey1: " + this.symmetricKey + "\n";
    }
}
