/*
 * Sized content of type 2 with no fields beyond the key and size; toBytes only delegates to the
 * superclass.
 */
package store.content;

import org.slf4j.Logger;

import org.slf4j.LoggerFactory;

import hashing.Hash160;

import java.nio.ByteBuffer;

public class SingleChunkContent extends SizedContent {
    private static final Logger log = LoggerFactory.getLogger(SingleChunkContent.class);
    
    public SingleChunkContent(Hash160 key, long size) {
        super(key, size);
        // Sizes at or above 300000 are still accepted and only logged as a warning.
        if (size >= 300000L) {
            log.warn("Found large OneChunkContent " + this.key + " of size " + size);
        }
    }

    public SingleChunkContent(ByteBuffer buf) {
        super(buf);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
    }

    @Override
    public final byte getType() {
        return 2;
    }
}
