/*
 * Base for file-like resources that are also serializable messages: subclasses supply name, length
 * and modification time, and equality, hashing and text output are built from those three values.
 * Serialization is layered, so each class level first lets its parent read or write, then handles
 * one field group of its own.
 */
package app.resource;

import files.FileEntry;
import hash.HashBuilder;
import java.nio.ByteBuffer;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;

public abstract class AbstractResource extends BaseMessage implements FileEntry
{
    @Override
    public String getPath()
    {
        // Resources without a filesystem location report no path; among the shown classes only
        // FileResource overrides this.
        return null;
    }

    public void release()
    {
    }

    @Override
    public abstract String getName();

    @Override
    public abstract long getLength();

    /**
     * Two resources match when name, length and last-modified time agree, whatever their concrete
     * class, so a file-backed and an in-memory resource with the same three values compare equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AbstractResource))
        {
            return false;
        }
        AbstractResource onlineResource = (AbstractResource) obj;
        return getName().equals(onlineResource.getName()) &&
                onlineResource.getLength() == getLength() &&
                onlineResource.getLastModified() ==
                        getLastModified();
    }

    @Override
    public int hashCode()
    {
        // Built from the same three values as equals, so equal resources hash alike.
        HashBuilder hashBuilder = new HashBuilder();
        return hashBuilder.append(getName()).append(getLength()).append(getLastModified()).hash;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getName()).append(", ");
        sb.append(getLength()).append(", ");
        sb.append(getLastModified()).append(", ");
        // The current clock time is appended, so two calls on the same unchanged resource give
        // different strings.
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }

    @Override
    public int readFields(ByteBuffer buff) {
        int p = super.readFields(buff);

        // This level's group starts with a one-byte field count; every label falls to the default
        // branch here because the class declares no fields of its own.
        final byte numField = buff.get();
        for(int i = 0; i < numField; i++) {
            final int fieldStartType = Serializer.readFieldType(buff); // field struct: [type, label]
            final int fieldStartLabel = buff.getInt();
            final int fieldStartPos = buff.position();

            switch (fieldStartLabel) {
                /* Class specific field handlers */

                // fields this class does not handle itself
                default:  addExtraField(buff, fieldStartType, fieldStartLabel, p);  break;
            }

            readExtraField(buff, fieldStartPos, fieldStartType, fieldStartLabel);
        }

        return p + 1;
    }

    @Override
    public int writeFields(ByteBuffer buff) {
        int p = super.writeFields(buff);
        // Writes an empty group with count 0 so the reader at this level still finds its count
        // byte.
        p = super.writeFieldGroup(buff, (byte) 0, super.writeLengthPlaceholder(buff), p);
        // Returns one more than the parent's value, so the result grows by one per class level.
        return p + 1;
    }
}
