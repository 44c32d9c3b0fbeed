/*
 * Resource whose content is fetched from a URL on first opening, with size, name and modification
 * time taken from its serialized fields. openStream downloads once and caches the result, keeping
 * small content in memory and spooling large or unknown-size content to a temporary file from the
 * application's data directory. release drops both caches, after which the next openStream
 * downloads again. Only url, name, size and modified are serialized, never the cached content.
 */
package app.resource;

import app.AppContexts;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import app.codec2.Serializer;
import sys.IoUtils;

public final class UrlResource extends AbstractResource
{
    private String url;
    private String name;
    private byte[] data;
    private long size;
    private long modified;
    private File tempFile;

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public final boolean isDirectory()
    {
        return false;
    }

    @Override
    public long getLastModified()
    {
        return modified;
    }

    @Override
    public final InputStream openStream() throws IOException
    {
        // unknown or large sizes are spooled to a temporary file, small ones kept in memory
        while (data == null)
        {
            // After a previous spool to disk the cached file is reopened instead of downloading
            // again.
            if (tempFile != null)
            {
                return new FileInputStream(tempFile);
            }
            InputStream input = new URL(url).openStream();
            try
            {
                // Uses the serialized size, not the stream: a negative size or anything over
                // 3,000,000 bytes goes to disk, so 5,000,000 spools and 2,000,000 stays in memory.
                long length = getLength();
                if (length < 0 || length > 3 * 1000 * 1000)
                {
                    File file = AppContexts.getInstance().getDataDirectory().createTempFile(getName());
                    FileOutputStream output = new FileOutputStream(file);
                    try
                    {
                        IoUtils.copy(input, output);
                        // Assigned only after a complete copy, so a failed copy leaves tempFile
                        // null and the finally block below deletes the partial file.
                        tempFile = file;
                    }
                    finally
                    {
                        output.close();
                        if (tempFile != file)
                        {
                            file.delete();
                        }
                    }
                    // When the size was unknown (-1) it is taken from the downloaded file, so
                    // getLength is accurate after the first open.
                    if (size == -1)
                    {
                        size = tempFile.length();
                    }
                }
                else
                {
                    // Setting data ends the loop, which then returns a stream over the array.
                    data = IoUtils.readAllBytes(input);
                }
            }
            finally
            {
                // Closed on every path, including when the copy or read throws.
                input.close();
            }
        }
        return new ByteArrayInputStream(data);
    }

    @Override
    public final void release()
    {
        data = null;
        // If deletion fails, the file is left for removal at JVM exit; tempFile is cleared either
        // way so the next open downloads again.
        if (tempFile != null && !tempFile.delete())
        {
            tempFile.deleteOnExit();
        }
        tempFile = null;
    }

    @Override
    public final long getLength()
    {
        // Returns the serialized size, which stays -1 until openStream has spooled the content,
        // and 0 when no size field was read.
        return size;
    }

    @Override
    public short getTypeId()
    {
        return 1121;
    }

    @Override
    public int readFields(ByteBuffer buff) {
        int p = super.readFields(buff);

        final byte numField = buff.get();
        for(int i = 0; i < numField; i++) {
            final int fieldStartType = Serializer.readFieldType(buff); // field struct: [type, label]
            final int fieldStartLabel = buff.getInt();
            final int fieldStartPos = buff.position();

            switch (fieldStartLabel) {
                /* Class specific field handlers */

                case 3076014: // modified
                    this.modified = Serializer.readLong(buff);
                    break;

                case 3373707: // name
                    this.name = Serializer.readString(buff);
                    break;

                case 3530753: // size
                    this.size = Serializer.readLong(buff);
                    break;

                case 116079: // url
                    this.url = Serializer.readString(buff);
                    break;

                // fields this class does not handle itself
                default:  addExtraField(buff, fieldStartType, fieldStartLabel, p);  break;
            }

            readExtraField(buff, fieldStartPos, fieldStartType, fieldStartLabel);
        }

        return p + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buff) {
        int p = super.writeFields(buff);

        int fieldCount = 0;
        int fieldCountPos = super.writeLengthPlaceholder(buff);


        // modified and size are always written and name and url only when non-null, so the count
        // ranges from 2 to 4.
        ++fieldCount;
        int fieldTypePos = super.writeHeaderPlaceholder(buff, 3076014);
        Serializer.writeLong(modified, buff);
        super.patchLength(buff, fieldTypePos);


        if(name != null) {
            ++fieldCount;
            fieldTypePos = super.writeHeaderPlaceholder(buff, 3373707);
            Serializer.writeString(name, buff);
            super.patchLength(buff, fieldTypePos);
        }


        ++fieldCount;
        fieldTypePos = super.writeHeaderPlaceholder(buff, 3530753);
        Serializer.writeLong(size, buff);
        super.patchLength(buff, fieldTypePos);


        if(url != null) {
            ++fieldCount;
            fieldTypePos = super.writeHeaderPlaceholder(buff, 116079);
            Serializer.writeString(url, buff);
            super.patchLength(buff, fieldTypePos);
        }


        p = super.writeFieldGroup(buff, (byte) fieldCount, fieldCountPos, p);
        return p + 1;
    }

}
