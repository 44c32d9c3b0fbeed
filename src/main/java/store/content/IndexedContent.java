/*
 * Sized content that also carries fragmentation parameters and, when flag 8 is set, a fragment
 * array. Its bytes are the header, the size, the parameters, then the optional array, read and
 * written in that same order.
 */
package store.content;

import app.upload3.FragmentationParameters;

import fragment.FragmentArray;

import hashing.Hash160;

import java.nio.ByteBuffer;

public final class IndexedContent extends SizedContent {
    private final FragmentationParameters extra;
    private FragmentArray attachment;
    
    public IndexedContent(FragmentationParameters e, Hash160 contentKey, long contentSize) {
        super(contentKey, contentSize);
        this.extra = e;
    }
    public IndexedContent(ByteBuffer buf) {
        // The superclass reads the header and size first, which leaves buf positioned at the
        // parameters.
        super(buf);
        this.extra = FragmentationParameters.read(buf);
        // flag 8 marks an attached fragment array
        if ((flags & 8) != 0) {
            this.attachment = FragmentArray.read(buf);
        }
    }
    
    public final FragmentationParameters getExtra() {
        return extra;
    }
    
    @Override
    public final void toBytes(ByteBuffer buf) {
        super.toBytes(buf);
        extra.write(buf);
        // A reader consumes these bytes only when flag 8 is set, so the flags and the attachment
        // must agree.
        if (attachment != null) {
            attachment.write(buf);
        }
    }
    @Override
    public final byte getType() {
        return 3;
    }
    @Override
    public final String toString() {
        return new StringBuilder(super.toString())
                .append(", ")
                .append(extra)
                .toString();
    }
}
