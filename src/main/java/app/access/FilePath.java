package app.access;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import protocol.InvalidFileNameException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Encapsulates an absolute path as a list of file names, separated
 * by <code>/</code>. The root of a path is empty.
 */
public final class FilePath extends BaseMessage {

    private static final FileName[] EMPTY = new FileName[0];

    public static final FilePath ROOT = new FilePath();

    private FileName[] elements = EMPTY;

    /**
     * Creates a root path.
     */
    public FilePath() {
    }

    /**
     * Creates a path with an extended {@link FileName}.
     *
     * @param path the parent path
     * @param name the new file name to append to the path
     */
    public FilePath(final FilePath path, final FileName name) {
        // Builds a new array one longer than the parent's, so the parent is never changed. For
        // example, parent /a/b with name c gives /a/b/c.
        final FileName[] elementsOfPath = path.elements;
        elements = new FileName[elementsOfPath.length + 1];
        System.arraycopy(elementsOfPath, 0, elements, 0, elementsOfPath.length);
        elements[elements.length - 1] = name;
    }

    public FilePath(final FileName name) {
        assert name != null;
        elements = new FileName[]{name};
    }

    /**
     * Create a {@link FilePath} object from strings, i.e. parse and split.
     *
     * @param strings maybe an empty string
     * @throws InvalidFileNameException
     */
    public FilePath(final String... strings) throws InvalidFileNameException {
        // Both '/' and '\' separate names, and empty tokens are skipped, so "a//b" and "\a/b" each
        // give two names. The capacity guesses two names per string.
        final ArrayList<FileName> list = new ArrayList<FileName>(2 * strings.length);
        for (final String s : strings) {
            final StringTokenizer st = new StringTokenizer(s, "/\\");
            while (st.hasMoreTokens()) {
                final String token = st.nextToken();
                list.add(FileName.fromString(token));
            }
        }

        // With no strings, or only separators, this gives the root with zero elements.
        elements = list.toArray(new FileName[list.size()]);
    }

    /**
     * Returns the list of elements as an array of strings.
     *
     * @return An array of strings.
     */
    public final String[] toStrings() {
        final String[] elementNames = new String[elements.length];
        for (int i = 0; i < elementNames.length; i++) {
            elementNames[i] = elements[i].getName();
        }
        return elementNames;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }

        final FilePath fp = (FilePath) o;

        if (elements.length != fp.elements.length) {
            return false;
        }

        // Checks from the last name backwards. The last name is also the one hashCode() uses.
        for (int i = elements.length - 1; i >= 0; --i) {
            if (!elements[i].equals(fp.elements[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public final int hashCode() {
        // Uses the hash code of the last file name.
        return elements.length == 0 ? 0 : elements[elements.length -1].hashCode();
    }

    /**
     * Returns a string representation of the path.
     */
    @Override
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        for (final FileName name : elements) {
            // Each name gets a leading "/", so the root prints as an empty string and two names
            // print as /a/b.
            buffer.append("/").append(name.getName());
        }
        return buffer.toString();
    }

    @Override
    public final short getTypeId() {
        return 2702;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int extraFieldsStartPosition = super.readFields(buffer);
        // fields
        byte fieldsLeft = buffer.get();
        // A zero count byte reads no fields. The count is a signed byte, so a negative value also
        // reads none.
        while (fieldsLeft > 0) {
            --fieldsLeft;
            final int valueFirstByte = Serializer.readFieldLength(buffer);
            final int fieldCode = buffer.getInt();

            // The position just after the field header, passed on to readExtraField once the value
            // has been read.
            final int currentPosition = buffer.position();
            switch (fieldCode) {
                case 1055868832: {
                    final int elementsCount = Serializer.readCount(buffer);
                    // The capacity is capped by the bytes remaining, so a large count read from
                    // the buffer does not preallocate a huge list. The loop still reads
                    // elementsCount names.
                    final ArrayList<FileName> list = new ArrayList<FileName>(Math.min(elementsCount, buffer.remaining()));
                    for (int i = 0; i < elementsCount; i++) {
                        final FileName f = FileName.fromBuffer(buffer);
                        list.add(f);
                    }
                    // Replaces any earlier elements. A count of zero gives the root.
                    elements = list.toArray(new FileName[list.size()]);
                    break;
                }
                default:
                    // unknown field, add to "extra fields"-list.
                    addExtraField(buffer, valueFirstByte, fieldCode, extraFieldsStartPosition);
                    break;
            }
            // Runs for every field, known or unknown, after the switch has handled its value.
            readExtraField(buffer, currentPosition, valueFirstByte, fieldCode);
        }

        return 1 + extraFieldsStartPosition;
    }

    @Override
    public final int writeFields(final ByteBuffer buffer) {
        int metaFieldsCount = super.writeFields(buffer);
        int fieldCount = 0;
        // The count placeholder goes before the fields. writeFieldGroup fills it in once the
        // number written is known.
        int fieldCountPosition = writeLengthPlaceholder(buffer);
        int start;

        // Serialize fields.
        if (elements != null) {
            // elements starts as EMPTY and is only ever assigned arrays, so this field is always
            // written, even for the root with zero names.
            fieldCount++;
            // Uses the same field code that readFields matches. patchLength fills in the length
            // after the names are written.
            start = writeHeaderPlaceholder(buffer, 1055868832);

            Serializer.writeCount(elements.length, buffer);
            for (final FileName f : elements) {
                f.toBytes(buffer);
            }
            patchLength(buffer, start);
        }

        // Write the number of fields written.
        writeFieldGroup(buffer, (byte) fieldCount, fieldCountPosition, metaFieldsCount);

        return metaFieldsCount + 1;
    }

}
