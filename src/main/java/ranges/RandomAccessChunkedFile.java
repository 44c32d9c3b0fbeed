/*
 * A ChunkedFile variant that reads range bytes from a RandomAccessFile instead of from memory.
 */
package ranges;

import java.io.IOException;
import java.io.RandomAccessFile;

public class 
    RandomAccessChunkedFile
    extends ChunkedFile
    implements Cloneable
{
    private RandomAccessFile file;

    @Override
    protected final int
        readRange( long offset, byte[] dst, int dstOfs, int numBytes, ByteRange range )
        throws IOException
    {
        // Seeks to the absolute offset in the file, so any data held in the ranges is not used.
        return range.readFrom( file, offset, dst, dstOfs, numBytes );
    }

    protected RandomAccessChunkedFile()
    {
        super( 0, 0, 0, 0, null );
    }
}
