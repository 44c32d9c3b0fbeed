/*
 * Reply entry with type tag 11 holding an optional element key, an int and an optional array of
 * ElementStamp values, decoded by KeyIntElement.createResponse. The buffer constructor and toBytes
 * share one layout: base fields, a flagged key, a flagged count-prefixed stamp array, then the
 * int. handle passes all three values to an ErrorReportHandler, which is how KeyIntElement
 * receives them.
 */
package app.wire.entries;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.stamp.ElementStamp;
import java.nio.ByteBuffer;
import protocol.messages.ErrorReportHandler;

public class KeyStampArrayElement extends BaseEntry {
    private ElementKey elementKey0;
    private int int1;
    private ElementStamp[] stampTuples;

    @Override
    public final byte getType() {
        return (byte) 11;
    }

    @Override
    public final void handle(Object handler) {
        ((ErrorReportHandler) handler).handle(this.elementKey0, this.int1, this.stampTuples);
    }

    public KeyStampArrayElement(ElementKey elementKey0, int int1, ElementStamp[] stampTuples) {
        this.elementKey0 = elementKey0;
        this.int1 = int1;
        this.stampTuples = stampTuples;
    }

    public KeyStampArrayElement(ByteBuffer buffer) {
        super(buffer);
        assert buffer != null;
        if (buffer.get() == (byte) 0) {
            this.elementKey0 = null;
        } else {
            this.elementKey0 = ElementKey.read(buffer);
        }
        // A null array and an empty array differ on the wire: null is a single 0 byte, while empty
        // is a 1 followed by a count of 0.
        if (buffer.get() == (byte) 0) {
            this.stampTuples = null;
        } else {
            // Array is prefixed by its element count
            int stampTuplesCount = Serializer.readLength(buffer);
            // The array is sized directly from the decoded count and filled in order, so the stamp
            // at position i on the wire lands at index i.
            this.stampTuples = new ElementStamp[stampTuplesCount];
            for (int i = 0; i < stampTuplesCount; i++) {
                this.stampTuples[i] = ElementStamp.read(buffer);
            }
        }
        // The int is read last, after the array, matching where toBytes puts it.
        this.int1 = Serializer.readInt(buffer);
    }

    @Override
    public void toBytes(ByteBuffer buffer) {
        int i = 0;
        super.toBytes(buffer);
        assert buffer != null;
        if (this.elementKey0 == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            this.elementKey0.write(buffer);
        }
        if (this.stampTuples == null) {
            buffer.put((byte) 0);
        } else {
            buffer.put((byte) 1);
            Serializer.writeLength(this.stampTuples.length, buffer);
            ElementStamp[] elementStampArr = this.stampTuples;
            int length = elementStampArr.length;
            // Entries are written in index order, and each must be non-null because write is
            // called on it directly.
            while (i < length) {
                elementStampArr[i].write(buffer);
                i++;
            }
        }
        Serializer.writeInt(this.int1, buffer);
    }

    @Override
    public String toString() {
        String ret = super.toString();
        ret = new StringBuilder(String.valueOf(ret)).append("\t\telementkey0: ").append(this.elementKey0).append("\n").toString();
        if (this.stampTuples != null) {
            // When the array is null, this header line is left out entirely, so null and empty
            // arrays also print differently.
            ret = new StringBuilder(String.valueOf(ret)).append("\t\tElementStampTupel[").append(this.stampTuples.length).append("]:\n").toString();
            for (ElementStamp sv : this.stampTuples) {
                ret = new StringBuilder(String.valueOf(ret)).append("\t\t\tvar2: ").append(sv).append("\n").toString();
            }
        }
        return new StringBuilder(String.valueOf(ret)).append("\t\tint1: ").append(this.int1).append("\n").toString();
    }
}
