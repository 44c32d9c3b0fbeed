/*
 * Content whose bytes are carried inline in the descriptor, optionally decoded with a key. It is
 * always complete and has no transfer: download() throws, open, close and saveToFile do nothing,
 * and reads copy straight from the byte array.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.security.SymmetricKey;

import app.upload2.UploadManager;

import app.events2.FlagsListener;

import jobs.Job;

import store.content.InlineContent;

import upload.error.UploadFailureException;

import java.io.File;

public class MemoryContent extends AbstractContent {

    public MemoryContent(InlineContent descriptor) {
        super(descriptor);
    }

    public final InlineContent getMemoryDescriptor() {
        return (InlineContent) super.getDescriptor();
    }

    @Override public final boolean isComplete() {
        return true;
    }

    @Override public final int read(Job[] populate, KeyPair source, SymmetricKey context, byte[] copy, long offset, int target, int length, int unlessEof, Priority ignore) {
        return this.readBytes(context, copy, offset, target, length);
    }

    /**
     * Copies the requested range, clamping the copy when it runs past the array. Example: with 10
     * bytes, offset 8 and length 5, it copies 2 and returns 2. Offset 12 copies nothing and
     * returns 0, never -1.
     */
    public final int readBytes(SymmetricKey context, byte[] copy, long offset, int target, int length) {
        final byte[] bytes;
        if (context == null) {
            bytes = this.getMemoryDescriptor().getBytes();
        }
        else { // decoded with the given key
            bytes = this.getMemoryDescriptor().decode(context);
        }
        assert bytes != null;
        int position = (int) offset;
        try {
            System.arraycopy(bytes, position, copy, target, length);
        }
        catch (IndexOutOfBoundsException ioobe) {
            position = (int) Math.min(offset, bytes.length);
            length = Math.min(bytes.length - position, length);
            System.arraycopy(bytes, position, copy, target, length);
        }
        return length;
    }

    @Override public final long getSize() {
        // The size of the raw bytes, whatever key a read later uses.
        return this.getMemoryDescriptor().getBytes().length;
    }

    @Override public final void open() { // nothing to do
    }

    @Override public final void close() { // nothing to do
    }

    @Override
    public final Job download(long now, KeyPair... user) throws UploadFailureException {
        throw new UploadFailureException();
    }

    @Override
    public final void fetch(UploadManager up, FlagsListener listener) {
        // Both flags follow the descriptor's inline state.
        boolean fetchDone = this.getMemoryDescriptor().isInline();
        listener.onFlags(fetchDone, fetchDone);
    }

    @Override
    public final void subscribe(ContentListener listener, KeyPair requestor) {
        listener.onDescriptorWithFlag(this.getMemoryDescriptor(), true);
    }

    @Override
    public final void saveToFile(File target, SymmetricKey context) {
    }

}
