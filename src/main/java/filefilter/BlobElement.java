package filefilter;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity.Element;
import errors.ElementException;
import events2.ElementEvent;

import java.nio.ByteBuffer;

/**
 * Element that holds a raw byte array and an optional source key.
 */
public class BlobElement extends FilterRecord {

    private byte[] data;
    private ElementKey sourceId;

    @Override
    public final short getTypeId() {
        return 12;
    }

    /**
     * target must be non-null. The array is stored by reference, so later changes by the caller
     * show through getData.
     */
    public BlobElement(Element parent, byte[] target, byte typ) {
        super(parent, typ);
        assert target != null;
        this.data = target;
    }

    public final byte[] getData() {
        return data;
    }

    /**
     * Returns null when getLinkedParent throws ElementException, so callers must handle null.
     */
    @Override
    public final ElementEvent getDefaultHandler() {
        ElementEvent ev = null;
        try {
            ev = new ElementEvent(getLinkedParent(), this, app.access.ElementEvent.THUMBNAIL_CHANGED);
        } catch (ElementException ne) {
            // ev stays null
        }
        return ev;
    }

    /**
     * The new element shares this data array. sourceId is not carried over.
     */
    @Override
    public final FilterRecord rebind(final Element parent) {
        return new BlobElement(parent, data, ownKey.getTypeCode());
    }

    // Legacy implementation directly dealing with encoding / decoding

    @Override
    public final int readFields(ByteBuffer buff) {
        int size = super.readFields(buff);
        byte fieldCount = buff.get();

        for (byte fieldCounter = 0; fieldCounter < fieldCount; ++fieldCounter) {
            final int typ = Serializer.readLength(buff);
            final int ordinal = buff.getInt();
            final int oldpos = buff.position();
            switch (ordinal) {
                case -1608650844:
                    // Reads a size prefix, then that many bytes. If fewer remain, ByteBuffer.get
                    // throws BufferUnderflowException.
                    this.data = new byte[Serializer.readSize(buff)];
                    buff.get(this.data);
                    break;
                case 520518728:
                    this.sourceId = ElementKey.read(buff);
                    break;
                default:
                    addExtraField(buff, typ, ordinal, size);

            }
            readExtraField(buff, oldpos, typ, ordinal);

        }
        return size + 1;
    }

    @Override
    public final int computeLength(final ByteBuffer length, final ByteBuffer content) {
        int size = super.computeLength(length, content);

        int oldpos = writeLengthPlaceholder(length);
        int oldpos2 = writeLengthPlaceholder(content);
        byte nrofFields = 0;

        if (this.data != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -1608650844);
            Serializer.writeSize(this.data.length, content);
            content.put(this.data);
            patchLength(content, ret);
        }

        if (this.sourceId != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 520518728);
            this.sourceId.write(content);
            patchLength(content, ret);
        }

        // The flag byte is always 0 for this class.
        writeFieldGroup(length,(byte) 0, oldpos, size);
        writeField(content, nrofFields, oldpos2, size);

        return size + 1;
    }

    // Legacy implementation directly dealing with encoding / decoding
    public BlobElement() {
    }
}
