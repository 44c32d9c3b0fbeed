/*
 * Carries the back end's answer to a metadata transaction: the echoed header, the resulting
 * versioned entries and a deprecated legacy item list. These use the same tagged-field format as
 * MetaTransactionData. findEntry lets callers pick the entry that belongs to one owner.
 */
package app.queue;

import app.access.ElementKey;
import app.change.PairRelation;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import sync.VersionedElement;

/**
 * response to a metadata transaction: its header and the resulting versioned
 * entries
 */
public final class MetaTransactionResponse extends BaseMessage {

    public MetaTransactionData header;

    /**
     * Stays null when the message had no ENTRIES field.
     */
    VersionedElement[] entries;

    /** The server's response doesn't carry sync details in this client, so this stays null. */
    SyncDetails details;

    /**
     * Has no getter. It is only read and written, so legacy items survive a read followed by a
     * write.
     */
    @Deprecated
    private PairRelation[] legacyItems;

    @Override
    public final short getTypeId() {
        return 1302;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int index = super.readFields(buffer);
        // A one-byte count of fields, each with a type, an int tag and a value. Unknown tags go to
        // addExtraField.
        final int fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            final int type = Serializer.readType(buffer);
            final int tag = buffer.getInt();
            int start = buffer.position();
            switch (tag) {
                case -1412808770: // HEADER;
                    header = (MetaTransactionData) BaseMessage.deserialize(buffer);//Deserializer
                    break;
                // Length-prefixed array, and a repeated field replaces the earlier array.
                case 801653243: { // ENTRIES;
                    int length = Serializer.readCount(buffer);
                    entries = new VersionedElement[length];
                    for (int j = 0; j < length; j++) {
                        VersionedElement elem = (VersionedElement) BaseMessage.deserialize(buffer);//Deserializer
                        entries[j] = elem;
                    }
                }
                break;
                case 1406359001: { //LEGACY_ITEMS_
                    int length = Serializer.readCount(buffer);
                    legacyItems = new PairRelation[length];
                    for (int j = 0; j < length; j++) {
                        PairRelation elem = (PairRelation) BaseMessage.deserialize(buffer);//Deserializer
                        legacyItems[j] = elem;
                    }
                }
                break;
                default:
                    addExtraField(buffer, type, tag, index);
                    break;
            }
            readExtraField(buffer, start, type, tag);
        }
        return ++index;
    }

    /**
     * Linear scan that returns the first entry whose owner equals the given key. With entries [A,
     * B] and B's owner, it returns B. It returns null when entries is absent or no entry matches.
     */
    public final VersionedElement findEntry(ElementKey owner) {
        if (entries != null) {
            for (VersionedElement v : entries) {
                if (v.getOwner().equals(owner))
                    return v;
            }
        }
        return null;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int index = super.writeFields(buffer);
        final int packetSize = writeLengthPlaceholder(buffer);
        // All three fields are optional, so an empty response writes a field count of 0. details
        // is never serialized.
        byte fieldCount = (byte) 0;
        if (header != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, -1412808770);//HEADER (MetaTransactionData)
            header.toBytes(buffer);
            patchLength(buffer, start);
        }
        if (entries != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start = writeHeaderPlaceholder(buffer, 801653243);//HEADER (Array)
            Serializer.writeCount(entries.length, buffer);//ARRAY
            for (VersionedElement elem : entries) {
                elem.toBytes(buffer);
            }
            patchLength(buffer, start);
        }
        if (legacyItems != null) {
            fieldCount = (byte) (fieldCount + 1);
            int start2 = writeHeaderPlaceholder(buffer, 1406359001);//HEADER (Array)
            Serializer.writeCount(legacyItems.length, buffer);//ARRAY
            for (PairRelation elem : legacyItems) {
                elem.toBytes(buffer);
            }
            patchLength(buffer, start2);
        }
        writeFieldGroup(buffer, fieldCount, packetSize, index);
        return ++index;
    }

}
