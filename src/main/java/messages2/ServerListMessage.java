/*
 * Reply message of type 41 that carries an optional list of server address entries and a long
 * timestamp. The buffer constructor and toBytes share one layout: a presence byte; when it is
 * nonzero, an entry count and that many entries; and last the timestamp, which is always present.
 * handle passes both values to a ServerListCallback.
 */
package messages2;

import app.codec2.Serializer;
import callbacks.ServerListCallback;
import net.jalriro.address.ServerAddressEntry;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ServerListMessage extends BaseResponse {
    static final boolean assertionsDisabled;

    static {
        assertionsDisabled = !ServerListMessage.class.desiredAssertionStatus();
    }

    private List<ServerAddressEntry> servers;
    private long timestamp;

    public ServerListMessage(List<ServerAddressEntry> paramLinkedList1, long paramLong2) {
        this.servers = paramLinkedList1;
        this.timestamp = paramLong2;
    }

    /**
     * A handler of any other type causes a ClassCastException.
     */
    @Override
    public final void handle(Object handler) {
        ((ServerListCallback) handler).accept(this.servers, this.timestamp);
    }

    @Override
    public final byte getType() {
        return 41;
    }

    public ServerListMessage(ByteBuffer buffer) {
        super(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        if (buffer.get() == 0) {
            this.servers = null;
        } else {
            var size = Serializer.readCount(buffer);
            // The list is presized from the count on the wire; a count of 0 gives an empty list,
            // which differs from the null produced by a 0 presence byte.
            this.servers = new ArrayList<>(size);
            for (var i = 0; i < size; i++) {
                // peek at the entry's version byte without consuming it
                byte firstByte = buffer.get(buffer.position());
                // Every entry must begin with the byte 1; any other value stops the whole read
                // with BaseRuntimeException, and the message is not built.
                if (firstByte != 1) {
                    throw new BaseRuntimeException("Invalid version: " + firstByte);
                }
                // get(index) did not move the position, so ServerAddressEntry reads the entry
                // starting from that version byte.
                this.servers.add(new ServerAddressEntry(buffer));
            }
        }
        // The timestamp comes after the list, or straight after the 0 presence byte when there is
        // no list.
        this.timestamp = Serializer.readLong(buffer);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        super.toBytes(buffer);
        if (buffer == null) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
        }
        if (this.servers != null) {
            buffer.put((byte) 1);
            int size = this.servers.size();
            Serializer.writeCount(size, buffer);
            for (ServerAddressEntry info : this.servers) {
                info.write(buffer);
                // Counts down once per entry; with assertions on, a mismatch with size() throws
                // AssertionError.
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
        // Written even when the list is null, so a reader always finds it at the end.
        Serializer.writeLong(this.timestamp, buffer);
    }

    @Override
    public String toString() {
        String str = super.toString();
        if (this.servers != null) {
            str = String.valueOf(str) + "\t\tMinimalServerInfo2 Collection of size " + this.servers.size() + ":\n";
            for (ServerAddressEntry info : this.servers) {
                str = String.valueOf(str) + "\t\t\tvar2: " + info + "\n";
            }
        }
        return String.valueOf(String.valueOf(str)) + "\t\tlong1: " + this.timestamp + "\n";
    }
}
