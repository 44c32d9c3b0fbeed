/*
 * Message carrying a blob's type marker and a list of element keys with matching sizes. It is read
 * and written as a counted group of tagged fields named by the ids in Fields, so field order on
 * the wire does not matter, and ids not handled here go to the base class. Both directions return
 * the base protocol version plus one.
 */
package blobs;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import net.jalriro.address.ServerType;
import sys.ArrayUtils;

public final class Metadata
extends BaseMessage {

	// ============================ FIELDS ============================
    
	/** Explicit type; when null, it is derived from legacyListFlag. */
    private ServerType type;

    /** Legacy marker for list-type blobs. */
    @Deprecated
    private boolean legacyListFlag;
    
    /** Order must match order used in sizes. */
    private ElementKey[] entries;

    /** Order must match order used in entries. */
    private long[] sizes;

    private boolean flag;


    // ============================ METHODS  ============================    
    
    public final long sizeOf(ElementKey element){
    	// Linear lookup that relies on entries and sizes being parallel; an element not found
    	// counts as size 0.
    	int index = ArrayUtils.indexOfElement(entries, element);
    	return index == -1 ? 0 : sizes[index];
    }

    public final ElementKey[] getEntries(){
    	return entries;
    }

    public final ServerType getType() {
        // An explicit type wins; otherwise the legacy flag picks LIST or CONTENT, so a default
        // instance reports CONTENT.
        return type == null ? 
                (legacyListFlag ? ServerType.LIST : ServerType.CONTENT) : type;
    }

    @Override public final short getTypeId() {
        return 307;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int protoVersion = super.readFields(buffer);
        // The field count is a single byte, followed by each field's tag and id.
        final byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            final int wireType = Serializer.readFieldTag(buffer);
            final int fieldId = buffer.getInt();
            // Position just after the field header, handed to readExtraField once the field's
            // value has been handled.
            final int limit = buffer.position();
            switch (fieldId) {
                
                case Fields.flag :
                    flag = Serializer.readBoolean(buffer);
                    break;
                
                case Fields.legacyListFlag :
                    legacyListFlag = Serializer.readBoolean(buffer);
                    break;
                
                case Fields.entries :
                    final int entriesCount = Serializer.readCount(buffer);
                    // Each array is replaced wholesale, so a repeated field keeps only its last
                    // value.
                    entries = new ElementKey[entriesCount];
                    for (int idx=0; idx < entriesCount; idx++) {
                        final ElementKey value = ElementKey.read(buffer);
                        entries[idx] = value;
                    }
                    break;
                
                case Fields.sizes :
                    final int sizesCount = Serializer.readCount(buffer);
                    sizes = new long[sizesCount];
                    for (int idx=0; idx < sizesCount; idx++) {
                        final long value = Serializer.readLong(buffer);
                        sizes[idx] = value;
                    }
                    break;

                default:
                    // Unknown ids are kept through the base class rather than dropped.
                    addExtraField(buffer, wireType, fieldId, protoVersion);
            }
            readExtraField(buffer, limit, wireType, fieldId);
        }
        return protoVersion + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        final int protoVersion = super.writeFields(buffer);
        // Placeholder for the group length, patched by writeFieldGroup together with the final
        // field count.
        final int dataSizeIndex = writeLengthPlaceholder(buffer);
        byte fieldCount = 0;
        // Arrays are written only when set, while both booleans are always written, so fieldCount
        // ends between 2 and 4.
        if (sizes != null) {
            ++fieldCount;
            // A header placeholder is written first, and patchLength fills in the value length
            // once the value is written.
            final int start = writeHeaderPlaceholder(buffer, Fields.sizes);
            Serializer.writeCount(sizes.length, buffer);
            for (final long value : sizes) {
                Serializer.writeLong(value, buffer);
            }
            patchLength(buffer, start);
        }
        ++fieldCount;
        final int transaction = writeHeaderPlaceholder(buffer, Fields.flag);
        Serializer.writeBoolean(this.flag, buffer);
        patchLength(buffer, transaction);
        ++fieldCount;
        final int listVolumeFlag = writeHeaderPlaceholder(buffer, Fields.legacyListFlag);
        Serializer.writeBoolean(this.legacyListFlag, buffer);
        patchLength(buffer, listVolumeFlag);
        if (this.entries != null) {
            ++fieldCount;
            final int nextId = writeHeaderPlaceholder(buffer, Fields.entries);
            Serializer.writeCount(this.entries.length, buffer);
            for (final ElementKey value : this.entries) {
                value.write(buffer);
            }
            patchLength(buffer, nextId);
        }
        writeFieldGroup(buffer, fieldCount, dataSizeIndex, protoVersion);
        return protoVersion + 1;
    }    

    private static class Fields {
        /**
         * These ids are the wire identity of each field; changing one makes stored messages decode
         * that field as unknown.
         */
        protected static final int sizes = -879772901;
        protected static final int flag = 2097807908;
        protected static final int legacyListFlag = 351165825;
        protected static final int entries = 111578632;
    }
}
