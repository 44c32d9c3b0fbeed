/*
 * Stores a LocalFile's bytes in the owner's small cache under its name and keeps a soft-referenced
 * copy in memory. Bit 8 of flags marks the content complete: store and loadContent set it,
 * deleteFile clears it, and getDiskSize counts fileSize only while it is set. read takes the bytes
 * from memory or the cache and decrypts each newly loaded copy once with the given key, as tracked
 * by dirty. readContent skips the memory copy and falls back to the external data when the cache
 * has no entry for the name.
 */
package app.content;

import app.solrira.FileException;
import app.solrira.SolriraException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;
import app.security.SymmetricKey;
import hashing.Hash160;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import localcache.LocalFileCache;
import lombok.SneakyThrows;
import protocol.BaseRuntimeException;

/**
 * LocalFile whose bytes are stored in the small cache under name. A soft-referenced copy in memory may be
 * dropped by the garbage collector, after which the bytes are reloaded from the store.
 */
public final class SoftCachedContent extends LocalFile {

    public final boolean isComplete() {
        return (((int) this.flags) & 8) == 8;
    }

    /**
     * Incomplete content reports zero disk size.
     */
    public final long getDiskSize() {
        return this.isComplete() ? this.fileSize : 0L;
    }

    /**
     * The parent import runs first, then the encrypted bytes held by dataSource go to the small
     * cache.
     */
    public final synchronized void importData(ExternalFileData externalFile, ByteContent dataSource, boolean completed) throws IOException {
        super.importData(externalFile, dataSource, completed);
        this.store(dataSource.data);
    }

    /**
     * Missing only when the small cache lacks the name or the lookup throws UnexpectedException;
     * WrapperException and FileException leave the result false.
     */
    @Override
    protected final boolean isMissing() {
        boolean missing = false;
        try {
            if (!fileOwner.getSmallCache().containsKey(name))
                missing = true;
        } catch (WrapperException ex) {

        } catch (UnexpectedException ex) {
            missing = true;
        } catch (FileException ex) {
        }
        return missing;

    }

    /**
     * A live memory copy is kept as it is; a new one is taken only when none exists or it was
     * collected, and dirty then marks it as not yet decrypted. SolriraException is rethrown as
     * IOException.
     */
    public final synchronized void store(byte[] content) throws IOException {
        try {
            if (this.softContent == null
                    || this.softContent.get() == null) {
                this.softContent = new SoftReference<byte[]>(content);
                this.dirty = true;
            }

            // Marks the content complete and wakes waiters before the bytes are written to
            // small cache.
            this.flags |= 8;
            this.wakeWaiters();

            fileOwner.getSmallCache().put(this.name, content);
            this.requeue();
        } catch (SolriraException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public final synchronized int read(SymmetricKey checksumCodec, byte[] buffer, long offset, int offset2, int length) throws IOException {
        // When external data is valid or no key is given, the parent's read is used instead of the
        // cached bytes.
        if (this.hasValidExternal() || checksumCodec == null) {
            return super.read(checksumCodec, buffer, offset, offset2, length);
        }
        byte[] content = this.loadContent();

        // dirty means the memory copy has not been decrypted yet; it is decrypted once and the
        // plain copy replaces the soft reference, so later reads skip decryption.
        if (this.dirty) {
            ByteBuffer decryptedBuffer = checksumCodec.decrypt(ByteBuffer.wrap(content), new int[]{0});
            if (decryptedBuffer.hasArray()) {
                content = decryptedBuffer.array();
            } else {
                content = new byte[decryptedBuffer.remaining()];
                decryptedBuffer.get(content);
            }
            this.dirty = false;
            this.softContent = new SoftReference<byte[]>(content);
        }

        int bytesRead;
        // An offset past the end returns -1, and an offset equal to the length copies 0 bytes.
        // Example: with 100 bytes, offset 90 and length 50, min(50, 10) gives 10 bytes copied.
        if (offset > content.length) {
            bytesRead = -1;
        } else {
            bytesRead = Math.min(length, content.length - (int) offset);
            System.arraycopy(content, (int) offset, buffer, offset2, bytesRead);
        }
        return bytesRead;
    }

    @Override
    protected final int readBytes(byte[] buffer, long offset, int offset2, int length) throws IOException {
        byte[] content = this.readContent();

        int n;
        if (offset > content.length) {
            n = -1;
        } else {
            n = Math.min(length, content.length - (int) offset);
            System.arraycopy(content, (int) offset, buffer, offset2, n);
        }
        return n;
    }

    @SneakyThrows
    private byte[] loadContent() {
        if (this.softContent != null) {
            byte[] content = this.softContent.get();
            if (content != null) {
                return content;
            }
        }

        try {
            byte[] content = fileOwner.getSmallCache().get(this.name);
            if (content == null) {
                this.queued = true;
                throw new IOException("Could not find content " + this.name);
            }
            // Content that is not readable yet is marked complete once its bytes are found in the
            // cache.
            if (!this.isReadable()) {
                this.flags |= 8;
            }
            // Bytes fresh from the cache have not been decrypted, so dirty tells read to decrypt
            // them.
            this.dirty = true;
            this.softContent = new SoftReference<byte[]>(content);
            return content;
        } catch (SolriraException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Returns the cached bytes as stored. On a miss it reads the whole external file, sized by
     * ext.getSize cast to int, and runs it through the checksum key's encrypt without caching the
     * result. It throws FileNotFoundException when neither source exists.
     */
    public final byte[] readContent() throws IOException {
        try {
            byte[] content = fileOwner.getSmallCache().get(this.name);
            if (content == null) {
                ExternalFileData ext = this.externalData;
                if (ext == null) {
                    throw new FileNotFoundException("Could not find " + this.name + " in cache");
                }
                byte[] data = new byte[(int) ext.getSize()];
                ext.readFully(data, 0L, data.length);
                ByteBuffer encryptedBuffer = ByteBuffer.wrap(data);
                ByteBuffer decryptedBuffer = ext.getChecksum().encrypt(encryptedBuffer, new int[]{0});

                if (decryptedBuffer.hasArray()) {
                    content = decryptedBuffer.array();
                } else {
                    content = new byte[decryptedBuffer.remaining()];
                    decryptedBuffer.get(content);
                }
            }
            return content;
        } catch (SolriraException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Dropping the soft reference after the parent closes its files makes the next read load the
     * bytes again from the small cache.
     */
    @Override
    protected final void closeFiles() throws IOException {
        super.closeFiles();
        this.softContent = null;
    }

    @Override
    protected final byte getFileType() {
        return 1;
    }

    @Override
    public final void writeTo(ByteBuffer out) {
        super.writeTo(out);
    }

    /**
     * After the parent deletes, the cache entry is removed. The XOR runs only when bit 8 is set,
     * so it always clears that bit. SolriraException is wrapped in BaseRuntimeException.
     */
    @Override
    public final void deleteFile() throws FileBusyException {
        try {
            super.deleteFile();
            fileOwner.getSmallCache().remove(name);
            if ((((int) flags) & 8) == 8) {
                flags = ((byte) (flags ^ 8));
            }
        } catch (SolriraException ex) {
            throw new BaseRuntimeException(ex);
        }
    }

    public SoftCachedContent(LocalFileCache fileOwner, Hash160 name, long fileSize) {
        super(fileOwner, name, fileSize);
    }

    public SoftCachedContent(LocalFileCache fileOwner, ByteBuffer in) {
        super(fileOwner, in);
    }

    /**
     * The garbage collector may clear softContent at any time; dirty is true while the referenced
     * bytes still need decryption.
     */
    private SoftReference<byte[]> softContent;
    private boolean dirty;
}
