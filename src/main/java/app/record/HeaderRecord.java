/*
 * Record holding only the base key and previous position, with no value; type code 2.
 */
package app.record;

import java.io.IOException;

import app.filecache.LazyRandomAccessFile;
import app.solrira.ProcessingException;

public final class HeaderRecord extends Record {


    public HeaderRecord(byte[] key, long prevPos) {
       super(key, prevPos);
    }


    public HeaderRecord(LazyRandomAccessFile accessor, boolean verify)
            throws IOException, ProcessingException {
        super(accessor, verify);
    }


    @Override
    public final byte getType() {
        return 2;
    }
}
