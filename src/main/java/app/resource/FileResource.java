/*
 * Resource backed by a path on the local filesystem: length, name, modification time and directory
 * status are read from the file on every call, so they follow changes on disk. The File
 * constructor also opens a read-only RandomAccessFile, which release closes; a resource rebuilt
 * from the wire has only its path and no open handle. Only the path is serialized.
 */
package app.resource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.codec2.Serializer;

/**
 * Provides access data of a file which is referenced by its path.
 *
 */
public class FileResource extends AbstractResource
{
    private static final Logger log = LoggerFactory.getLogger(FileResource.class);

    private String path;
    private RandomAccessFile file;

    public FileResource(File file) throws FileNotFoundException
    {
        this.path = file.getAbsolutePath();
        // Opening read-only here makes construction fail with FileNotFoundException when the file
        // cannot be opened.
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public final void release()
    {
        super.release();
        // Null when built by the no-arg constructor, so release then does nothing beyond the
        // parent call.
        if (file != null)
        {
            try
            {
                file.close();
            }
            catch (final IOException e)
            {
                // A failed close is only logged, so release does not throw.
                log.warn("Could not close file " + path, e);
            }
        }
    }

    @Override
    public final InputStream openStream() throws FileNotFoundException
    {
        // Every call opens a new stream with a 128 KiB buffer; the caller must close it.
        return new BufferedInputStream(new FileInputStream(new File(path)), 128 * 1024);
    }

    @Override
    public final long getLength()
    {
        // Queried on each call rather than cached, so equals and hashCode can change when the file
        // changes on disk.
        return new File(path).length();
    }

    @Override
    public String getName()
    {
        return new File(path).getName();
    }

    @Override
    public final String getPath()
    {
        return path;
    }

    @Override
    public final long getLastModified()
    {
        return new File(path).lastModified();
    }

    @Override
    public final boolean isDirectory()
    {
        return new File(path).isDirectory();
    }

    @Override
    public short getTypeId()
    {
        return 1120;
    }

    /**
     * Used for deserialization; path and file stay null until readFields sets path.
     */
    public FileResource() {}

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

                case 3433509: // path
                    this.path = Serializer.readString(buff);
                    break;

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

        int fieldCount = 0;
        int fieldCountPos = super.writeLengthPlaceholder(buff);


        // Path is the only field in this group, so the count is 0 or 1.
        if(path != null) {
            ++fieldCount;
            int fieldTypePos = super.writeHeaderPlaceholder(buff, 3433509);
            Serializer.writeString(path, buff);
            super.patchLength(buff, fieldTypePos);
        }


        p = super.writeFieldGroup(buff, (byte) fieldCount, fieldCountPos, p);
        return p + 1;
    }
}
