/*
 * One stored piece of a record's value: up to 65536 data bytes followed by an 8-byte Adler-32. The
 * constructor reads a chunk and verifies it, and the static helpers size a value that is split
 * into such chunks.
 */
package app.record;

import java.io.IOException;
import java.util.zip.Adler32;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;

public class Chunk {


    private byte[] data;
    private long checksum;


    public Chunk(LazyRandomAccessFile accessor, int chunkLength)
            throws IOException, ProcessingException {
        this.data = new byte[chunkLength];
        accessor.readFully(data);
        this.checksum = accessor.readLong();

        byte[] buf = data;
        long a = checksum;
        // For an empty chunk the checksum is consumed but not checked.
        if (buf.length > 0) {
            Adler32 adler = new Adler32();
            adler.update(buf);
            if (adler.getValue() != a) {
                throw new ProcessingException("Checksum failed");
            }
        }
    }


    // Every chunk of up to 65536 bytes is followed by an 8-byte checksum.
    public static int encodedSize(int length) {
        // For example, 70000 gives one full chunk (65544) plus 4464 + 8, which is 70016 in total;
        // 0 gives 0.
        int n = length / 65536;
        int m = length % 65536;
        return 65544 * n + (m > 0 ? m + 8 : 0);
    }


    public final int getEncodedSize() {
        return data.length + 8;
    }


    public final byte[] getData() {
        return data;
    }


    public static int chunkLength(int totalLength, int offset) {
        assert offset <= totalLength && offset >= 0 : totalLength + "," + offset;
        // Rounds `offset` down to its chunk start and returns what remains, capped at 65536. For
        // example, total 70000 at offset 65536 gives 4464, and offset 0 gives 65536.
        return Math.min(totalLength - ((offset / 65536) << 16), 65536);
    }

}
