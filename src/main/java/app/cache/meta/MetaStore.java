/*
 * Loads name-value string pairs from a file named "meta" in the given directory into a concurrent
 * map. The format is one version byte equal to 1, then an int count, then that many pairs of
 * length-prefixed UTF-8 strings. Any IOException leaves an empty map, including for a missing
 * file, a wrong version or truncated data. That holds even when some pairs were already read.
 */
package app.cache.meta;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MetaStore
{
    private Map<String, String> entries;
    private File metaFile;

    public MetaStore(File dir)
    {
        this.metaFile = new File(dir, "meta");

        try
        {
            // The stream is closed in the finally block whether readEntries succeeds or throws.
            DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(metaFile), 100000));

            try
            {
                readEntries(input);
            }
            finally
            {
                input.close();
            }
        }
        catch (IOException e)
        {
            entries = new ConcurrentHashMap<String, String>(10);
        }
    }

    private void readEntries(DataInputStream input) throws IOException
    {
        byte version = input.readByte();

        if (version != 1)
        {
            throw new IOException("Invalid version: " + version);
        }

        int size = input.readInt();
        // The map is sized from the stored count, so the caller's fallback replaces it if reading
        // fails later.
        entries = new ConcurrentHashMap<String, String>(size);

        for (int i = 0; i < size; i++)
        {
            String name = readString(input);
            String value = readString(input);

            entries.put(name, value);
        }
    }

    private static String readString(DataInputStream input) throws IOException
    {
        int len = input.readInt();

        // A length of -1 encodes a null string; any other length is that many bytes of UTF-8.
        if (len == -1)
        {
            return null;
        }

        byte[] data = new byte[len];
        input.readFully(data);
        return new String(data, "UTF-8");
    }
}
