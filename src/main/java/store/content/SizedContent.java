/*
 * Adds an 8-byte size right after the Content header, read and written in that order; getSize
 * returns it unchanged.
 */
package store.content;

import hashing.Hash160;

import java.nio.ByteBuffer;

public abstract class SizedContent extends Content {
    
    /** Size of the content. */
    long size;
    
    public SizedContent(Hash160 contentKey, long contentSize) {
        super(contentKey);
        this.size = contentSize;
    }

    public SizedContent(ByteBuffer buf) {
        super(buf);
        // This must run after super so that the long is read from just past the header.
        this.size = buf.getLong();
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
        buf.putLong(size);
    }

    @Override
    public final long getSize() {
        return this.size;
    }

}
