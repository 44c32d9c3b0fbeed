/*
 * Request message of type 40 that carries an optional set of server types and expects a
 * ServerListMessage reply, which createResponse builds from the buffer. It is not broadcast and
 * uses PartitionKey.ZERO. It also implements ServerListCallback and keeps any reply passed to
 * accept as a ServerListMessage.
 */
package messages2;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import callbacks.ServerListCallback;
import net.jalriro.address.ServerAddressEntry;
import net.jalriro.address.ServerType;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

public class MachineSetMessage extends TypedMessage implements ServerListCallback {
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !MachineSetMessage.class.desiredAssertionStatus();
    }

    private Set<ServerType> machines;
    private ServerListMessage listMessage;

    /**
     * The set reference is stored as given, so changes made to that set before toBytes runs are
     * what gets written.
     */
    public MachineSetMessage(Set<ServerType> paramSet) {
        this.machines = paramSet;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final byte getType() {
        return 40;
    }

    @Override
    public final PartitionKey getKey() {
        return PartitionKey.ZERO;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new ServerListMessage(buffer);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        return super.readError(buffer);
    }

    @Override
    public final void accept(List<ServerAddressEntry> paramLinkedList1, long paramLong) {
        this.listMessage = new ServerListMessage(paramLinkedList1, paramLong);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        // A presence byte of 1 comes before the element count and the entries, while a null set is
        // written as a single 0 byte; an empty set writes 1 and then a count of 0.
        if (this.machines != null) {
            buffer.put((byte) 1);
            var size = this.machines.size();
            Serializer.writeCount(size, buffer);
            for (var serverType : this.machines) {
                serverType.write(buffer);
                // Counts down once per element; with assertions on, a nonzero remainder means
                // iteration gave a different number of elements than size() reported, and
                // AssertionError is thrown.
                size--;
            }
            if (!assertionsDisabled) {
                if (size != 0) {
                    final AssertionError assertionError = new AssertionError();
                    throw assertionError;
                }
            }
        } else {
            buffer.put((byte) 0);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        // A null set adds nothing, while a non-null set adds a size line and one line per element.
        if (machines != null) {
            s += "\t\tEServerType Collection of size " + machines.size() + ":\n";
            for (ServerType serverType : machines) {
                s += "\t\t\tvar2: " + serverType + "\n";
            }
        }
        return s;
    }
}
