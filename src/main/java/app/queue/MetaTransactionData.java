/*
 * Holds the header of a metadata transaction and converts it to and from BaseMessage's
 * tagged-field binary form. readFields reads a one-byte field count, then for each field a type,
 * an int tag and a value, and dispatches on the tag. Unknown tags are kept through addExtraField.
 * writeFields emits only the fields that are non-null, plus the flag, which it always writes. It
 * reserves each field's header and patches in the length after the value, then writeFieldGroup
 * fills in the count.
 */
package app.queue;

import app.change.PairRelation;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import blobs.Metadata;
import java.nio.ByteBuffer;
import upload.protocol.UploadListMessage;

/**
 * serializable header of a metadata transaction: the changed items, three
 * metadata blocks, a flag and an upload list
 */
public class MetaTransactionData extends BaseMessage {

    @Override
    public final short getTypeId() {
        return 1398;
    }

    private PairRelation[] items;

    /**
     * Null is allowed. Null entries are not, because writeFields calls toBytes on each item.
     */
    public final void setItems(PairRelation[] items) {
        this.items = items;
        if (this.items != null)
            for (PairRelation item : this.items) {
                assert item != null;
            }
    }

    private boolean flagged;

    private Metadata headerBlock;

    private Metadata trailerBlock;

    private Metadata bodyBlock;

    /**
     * Always three slots in a fixed order (header, trailer, body), and absent blocks appear as
     * null.
     */
    public final Metadata[] getBlocks() {
        return new Metadata[]{headerBlock, trailerBlock, bodyBlock};
    }

    /**
     * Ignores the trailer block and the items, so a header carrying only a trailer reports no
     * payload.
     */
    public final boolean hasPayload() {
        return flagged || headerBlock != null || bodyBlock != null;
    }

    public final PairRelation[] getItems() {
        return items;
    }

    private UploadListMessage metadata;

    public final UploadListMessage getMetadata() {
        return metadata;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int index = super.readFields(buffer);
        // The field count is a single signed byte. writeFields emits at most six fields, so it
        // fits.
        final int fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            final int type = Serializer.readType(buffer);
            final int tag = buffer.getInt();
            // The value's start position is kept so that readExtraField can locate this field
            // after the switch has consumed it.
            int start = buffer.position();
            switch (tag) {
                case 181936937: // HEADER_BLOCK;
                    headerBlock = (Metadata) BaseMessage.deserialize(buffer);//Deserializer
                    break;
                case -21508150: // TRAILER_BLOCK;
                    trailerBlock = (Metadata) BaseMessage.deserialize(buffer);//Deserializer
                    break;
                case 264523118: // BODY_BLOCK;
                    bodyBlock = (Metadata) BaseMessage.deserialize(buffer);//Deserializer
                    break;
                case -586339537: // FLAGGED;
                    flagged = Serializer.readBoolean(buffer);
                    break;
                // A count followed by that many serialized items. A second ITEMS field replaces
                // the earlier array.
                case 3496698: { // ITEMS;
                    int length = Serializer.readCount(buffer);
                    items = new PairRelation[length];
                    for (int j = 0; j < length; j++) {
                        PairRelation item = (PairRelation) BaseMessage.deserialize(buffer);//Deserializer
                        items[j] = item;
                    }
                }
                break;
                case -226643310: // METADATA;
                    metadata = (UploadListMessage) BaseMessage.deserialize(buffer);//Deserializer
                    break;
                default:
                    addExtraField(buffer, type, tag, index);
                    break;
            }
            // Runs for every field, known or unknown, after its value has been read.
            readExtraField(buffer, start, type, tag);
        }
        // Returns one past the index that the superclass returned, matching what writeFields
        // returns.
        return ++index;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int index = super.writeFields(buffer);
        final int packetSize = writeLengthPlaceholder(buffer);
        byte fieldCount = (byte) 0;
        // The write order is trailer, body, header, items, flag, metadata. readFields dispatches
        // by tag, so this order does not need to match the order of the cases.
        if (trailerBlock != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, -21508150);//HEADER (Metadata)
            trailerBlock.toBytes(buffer);
            patchLength(buffer, start);
        }
        if (bodyBlock != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, 264523118);//HEADER (Metadata)
            bodyBlock.toBytes(buffer);
            patchLength(buffer, start);
        }
        if (headerBlock != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, 181936937);//HEADER (Metadata)
            headerBlock.toBytes(buffer);
            patchLength(buffer, start);
        }
        if (this.items != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, 3496698);//HEADER (Array)
            Serializer.writeCount(this.items.length, buffer);//ARRAY
            for (PairRelation item : this.items) {
                item.toBytes(buffer);
            }
            patchLength(buffer, start);
        }
        // The flag is written even when false, so at least one field is always present.
        fieldCount = (byte) (fieldCount + 1);
        int start = writeHeaderPlaceholder(buffer, -586339537);//HEADER (boolean)
        Serializer.writeBoolean(flagged, buffer);//boolean
        patchLength(buffer, start);
        if (metadata != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start2 = writeHeaderPlaceholder(buffer, -226643310);//HEADER (UploadListMessage)
            metadata.toBytes(buffer);
            patchLength(buffer, start2);
        }
        // Fills in the length placeholder reserved above and records how many fields follow.
        writeFieldGroup(buffer, fieldCount, packetSize, index);
        return ++index;
    }
}
