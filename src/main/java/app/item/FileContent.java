/*
 * Serves a remote file's content in blocks from a disk cache entry, saves it to local files and
 * requests thumbnails for it. A read picks the loaded entry if there is one, or else the data
 * range, and then passes through readAndNotify and readRange. These clip the request to the
 * readable end and either copy bytes from the range or pull them from the cache entry, recursing
 * to fill the remainder. Once onNodeUpdated marks the instance invalid, every read, flush and save
 * that calls checkValid fails. Thumbnail requests share thumbnailTask and retryTime under
 * thumbnailLock, and are throttled to one fetch per 30 seconds.
 */
package app.item;

import rpc.errors.ChainedIOException;
import app.access.ElementEvent;
import app.access.FileName;
import app.cache4.DiskCache;
import app.codec2.FileUtil;
import app.codec2.StreamCopy;
import app.codec2.TransferTrace;
import app.domain.DomainApplication;
import errors.ElementDeletedException;
import app.entity2.ContentRef;
import app.entity2.VersionedEntry;
import app.error.FileAccessException;
import app.error.FlaggedException;
import app.events.TaskObserver;
import app.piece2.Priority;
import app.resources.Messages;
import app.upload3.BlobRecord;
import callbacks2.AbstractContent;
import download.RemoteFileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.TimeoutException;
import jobs.Job;
import lombok.SneakyThrows;
import ranges.ChunkedFile;
import ranges.RandomAccessChunkedFile;
import store.content.ReferenceContent;
import sys.Time;
import torrent.FileDownloader;

public
class FileContent implements FileDownloader {

    private final static boolean assertionsOff = !FileContent.class.desiredAssertionStatus();

    /**
     * Supplies the numeric suffixes for temporary files in saveFile.
     */
    private final static Random random = new Random();

    /**
     * Text sent with the MESSAGE event while reads are making progress.
     */
    public final static String READING_LABEL = Messages.translate("MFileContent.Reading");

    final PreviewItem node;

    private final ContentRef remoteFile;

    final AbstractContent cache;

    /**
     * Chunk map of the content. onNodeUpdated compares its block size with the parent entry's
     * generation to detect newer content.
     */
    private final ChunkedFile dataRange;

    /**
     * Cleared by onNodeUpdated and never set back. It is volatile because checkValid and isValid
     * read it without a lock.
     */
    private volatile boolean valid;

    private ThumbnailTask thumbnailTask;
    /**
     * Earliest time at which requestThumbnail may start another fetch. It is guarded by
     * thumbnailLock.
     */
    private long retryTime;

    private final Object thumbnailLock;

    /**
     * Read through getLoadedEntry under entryLock. When it is non-null, it replaces dataRange for
     * reads and for getSize.
     */
    private RandomAccessChunkedFile loadedEntry;

    private final Object entryLock;

    /**
     * No further reading message is fired before this time. Each message moves it 300 ms ahead.
     */
    private volatile long nextNotifyTime = 1000L;

    @Override
    public boolean equals(Object other) {
        FileContent remote = (FileContent) other;
        // Two instances are equal when they refer to the same content and their ranges have the
        // same block size. hashCode uses the content alone, which stays consistent with this.
        return remote.remoteFile.getContent().equals(remoteFile.getContent()) &&
                dataRange.getBlockSize() == remote.dataRange.getBlockSize();
    }

    @Override
    public int hashCode() {
        return remoteFile.getContent().hashCode();
    }

    private FileContent(PreviewItem node, ContentRef remoteFile, ChunkedFile entry, int blockSize, DiskCache cache) {
        // With assertions on, reference content must carry a header whose key pair matches the
        // node's reference.
        if (remoteFile.getContent() instanceof ReferenceContent && !assertionsOff) {
            app.access.KeyPair blobRecord = BlobRecord.parseHeader(((ReferenceContent) remoteFile.getContent()).toPair().getTag().getIndex());
            if (!blobRecord.equals(node.getReference())) {
                throw new AssertionError(node.getReference()+", "+remoteFile);
            }
        }
        this.node = node;
        this.remoteFile = remoteFile;
        this.cache = cache.getOrCreate(remoteFile.getContent());
        // Without a stored range, a new one is built that spans the whole content size, using the
        // remote file's size and the given block size.
        if (entry == null) {
            long volume = remoteFile.getContent().getSize();
            dataRange = new ChunkedFile(volume, volume, remoteFile.getSize(), blockSize);
        } else {
            dataRange = entry;
        }
        this.valid = true;
        this.retryTime = 1000L;

        thumbnailLock = new Object();
        entryLock = new Object();
    }

    public FileContent(PreviewItem node, ContentRef remoteFile, int blkSize, DiskCache loader) {
        this(node, remoteFile, null, blkSize, loader);
    }

    public static FileContent forNode(PreviewItem node, DiskCache cache) throws FlaggedException {
        VersionedEntry entry = node.getEntry();
        ContentRef remoteFile = entry.getCurrentRef();
        // The entry's range is initialised for the current content size and passed in, so the
        // constructor uses that range rather than building one from the generation argument.
        ChunkedFile range = entry.initialize(remoteFile.getContent().getSize());
        return new FileContent(node, remoteFile, range, entry.getGeneration(), cache);
    }

    public final void onNodeUpdated(final VersionedEntry fileNode) {
        if (valid) {
            try {
                // The thumbnail retry delay is reset first, so the next thumbnail request is not
                // held back by an earlier attempt.
                resetRetryDelay();
                // A parent generation above the range's block size means newer content, so this
                // instance stops serving reads. A deleted element has the same effect.
                if (((VersionedEntry) fileNode.getParentElement()).getGeneration() > dataRange.getBlockSize()) {
                    synchronized (this) {
                        valid = false;
                    }
                }
            } catch (ElementDeletedException e) {
                synchronized (this) {
                    valid = false;
                }
            }
        }
    }

    public final synchronized void flush() throws IOException {
        // Fails with StorageException before opening the cache entry if the content was
        // invalidated.
        checkValid();
        cache.open();
    }

    public final int read(Job[] jobs, byte[] buf, int offset, int len, long position, Priority priority)
            throws IOException, InterruptedException, TimeoutException {
        // The priority's timeout bounds the whole read, and no trace is recorded on this path.
        return readAndNotify(jobs, null, currentRange(), buf, offset, len, position, priority.getTimeoutMillis(), priority);
    }

    private synchronized ChunkedFile currentRange() {
        RandomAccessChunkedFile edit = getLoadedEntry();
        return edit == null ? dataRange : edit;
    }

    private int readAndNotify(final Job[] jobs, final TransferTrace trc, final ChunkedFile range, byte[] buf, int offset, int len, long position, int msTimeout,
                              final Priority prio) throws IOException, InterruptedException, TimeoutException {
        int n = readRange(jobs, trc, range, buf, offset, len, position, msTimeout, prio);
        if (n > 0) {
            long t = Time.millis();
            // Limits MESSAGE events to one per 300 ms, however many reads succeed. For example,
            // reads at t=5000 and t=5100 fire once, and the next event may fire only after 5300.
            if (t > nextNotifyTime) {
                nextNotifyTime = t+300L;
                node.fireEvent(ElementEvent.MESSAGE, READING_LABEL);
            }
        }
        return n;
    }

    private int readRange(final Job[] jobs, final TransferTrace trc, final ChunkedFile range, byte[] buf,
                          int offset, int len, long position, int msTimeout, final Priority prio) throws IOException, InterruptedException, TimeoutException {
        try {
            checkValid();
            if (trc != null) {
                trc.log("enter read for "+len+" bytes at "+position);
            }
            synchronized (range) {
                // Requests are clipped to the readable end. With limit 1000, position 900 and len
                // 200, len becomes 100. At position 1000 or beyond, 0 is returned.
                long limit = range.getReadableEnd();
                if (position+len > limit) {
                    if (position >= limit) {
                        return 0;
                    }
                    len = (int) (limit-position);
                }
                // The length is also clipped to the space left in the buffer after offset.
                if (offset+len > buf.length) {
                    len = buf.length-offset;
                }
                // A zero result copies straight from the range. A positive count smaller than len
                // splits the request at that many bytes. Anything else sends the whole request to
                // readFromSource.
                long nFinal = range.bytesAvailableAt(position);
                if (nFinal == 0) {
                    int nnn = range.read(position, buf, offset, len);
                    // If the range returns fewer bytes than asked, the rest is read by recursing
                    // past them. For example, asking for 100 and getting 40 recurses for 60 bytes
                    // at position+40.
                    return nnn == len ? len : nnn+readAndNotify(jobs, trc, range, buf, offset+nnn, len-nnn, position+nnn,
                            msTimeout, prio);
                }
                if (nFinal > 0) {
                    if (nFinal < len) {
                        // NB: this needs to use 'nFinal' since the rest of 'len' will be read in the next recursive call
                        int toRead = (int) nFinal;
                        // Time spent on the first part is subtracted from the timeout of the
                        // second part, so both parts together stay within msTimeout.
                        long n1 = Time.millis();
                        int n2 = readAndNotify(jobs, trc, range, buf, offset, toRead, position, msTimeout, prio);
                        int n3 = n2 + readAndNotify(jobs, trc, range, buf, offset + n2, len - n2, position + n2,
                                msTimeout - (int) (Time.millis() - n1), prio);
                        return n3;
                    } else {
                        // Avoid recursion if we know every byte is available
                        return readFromSource(jobs, buf, offset, len, position, msTimeout, prio);
                    }
                }
                return readFromSource(jobs, buf, offset, len, position, msTimeout, prio);
            }
        } finally {
            if (trc != null) {
                trc.log("leave read");
            }
        }
    }

    private int readFromSource(final Job[] jobs, byte[] buf, int offset, int len, long position, int msTimeout,
                               final Priority prio) throws IOException, InterruptedException, TimeoutException {
        // Only bytes below the cache descriptor's size are fetched. If none of the request lies
        // inside that size, the buffer is zero-filled and the full length is reported. For
        // example, with size 1000, position 1000 and len 50, 50 zeros are returned.
        int nSource = (int) Math.min(cache.getDescriptor().getSize()-position, len);
        if (nSource > 0) {
            return cache.read(jobs, node.getReference(), remoteFile.getKey(), buf, position, offset, nSource, msTimeout, prio);
        } else {
            for (int i = 0; i < len; i++) {
                buf[offset+i] = 0;
            }
            return len;
        }
    }

    @SneakyThrows
    private void checkValid() {
        if (!valid) {
            StorageException e = new StorageException();
            e.initCause(new IOException("invalid: "+this+" ("+node+")"));
            throw e;
        }
    }

    public final void resetRetryDelay() {
        synchronized (thumbnailLock) {
            retryTime = 1000L;
        }
    }

    public final boolean requestThumbnail(boolean isSidebar) {
        // Stays true when no fetch is considered, which happens when a thumbnail is ready, or when
        // a local file is asked for outside the sidebar.
        boolean b = true;
        synchronized (thumbnailLock) {
            if ((thumbnailTask == null || !thumbnailTask.ready) && (!remoteFile.isLocal() || isSidebar)) {
                long currentTime = Time.millis();
                // At most one fetch starts per 30 seconds. The next is allowed 30000 ms after this
                // one starts, unless resetRetryDelay runs first.
                if (currentTime >= retryTime) {
                    thumbnailTask = new ThumbnailTask(this);
                    retryTime = currentTime+30000L;
                    cache.fetch(DomainApplication.getCache(), thumbnailTask);
                }
                // Reports whether the current task already has a thumbnail. It is false when no
                // task exists.
                b = thumbnailTask != null && thumbnailTask.ready;
            }
        }
        return b;
    }

    public final boolean hasThumbnail(boolean isSidebar) throws ChainedIOException, InterruptedException {
        boolean isAbsolute;
        // When no thumbnail is ready yet, this blocks on the current task's result, which
        // ThumbnailTask.onFlags sets.
        if (requestThumbnail(isSidebar)) {
            isAbsolute = true;
        } else {
            final ThumbnailTask t;
            synchronized (thumbnailLock) {
                t = thumbnailTask;
            }
            isAbsolute = t.get();
        }
        return isAbsolute;
    }

    private RandomAccessChunkedFile getLoadedEntry() {
        RandomAccessChunkedFile edit;
        synchronized (entryLock) {
            edit = loadedEntry;
        }
        return edit;
    }

    public final void commitTransfer() throws IOException {
        synchronized (this) {
            // The cache entry is closed under this instance's lock, which flush also takes to open
            // it, so the two never overlap.
            cache.close();
        }
        node.fireEvent(ElementEvent.TRANSFER_STATE, null);
    }

    public final long getSize() {
        RandomAccessChunkedFile edit = getLoadedEntry();
        return edit == null ? dataRange.getReadableEnd() : edit.getReadableEnd();
    }

    public final boolean isCached() {
        return cache.isComplete();
    }

    private boolean hasCachedBytes() {
        // True once the range holds any bytes. saveFile uses it to decide whether to compare the
        // destination with the remote file and whether to hand the saved file to the cache.
        return dataRange.getRangeSize() > 0L;
    }

    public final boolean isValid() {
        return valid;
    }

    public final AbstractContent getCache() {
        return cache;
    }

    @Override
    public String toString() {
        return cache.toString();
    }

    @Override
    public final File download(File directory, FileName name, boolean overwrite, TaskObserver taskObserver)
            throws IOException, InterruptedException {
        // The name is sanitized before it is joined to the directory, and the save runs at default
        // priority.
        return saveFile(new File(directory, name.sanitized().getName()), overwrite, taskObserver, Priority.DEFAULT);
    }

    @SneakyThrows
    private File saveFile(File destination, boolean overwrite, TaskObserver taskObserver, Priority priority)
            throws IOException, InterruptedException {
        // dataRange.getLength() is the value written with setLastModified below, and it is what
        // isUpToDate receives together with the current size.
        if (FileUtil.isUpToDate(destination, getSize(), dataRange.getLength())) {
            // Suppress update if it has been saved before and not modified
            taskObserver.onProgress(getSize());
            return destination;
        }
        if (destination.exists() && !overwrite) {
            throw new FileAccessException(destination);
        }
        boolean needDecrypt = false;
        try {
            // Only when the range holds no bytes is the existing file compared with the remote
            // one, using the owner session's settings. A FlaggedException from that comparison
            // leaves needDecrypt false, so the download goes ahead.
            needDecrypt = !hasCachedBytes() &&
                                  remoteFile.matchesFile(destination, node.getOwnerNode().openSession().getSettings());
        } catch (FlaggedException ignored) {}
        if (needDecrypt) {
            // The destination already holds this content
            destination.setLastModified(dataRange.getLength());
            taskObserver.onProgress(getSize());
            return destination;
        }

        destination = destination.getCanonicalFile();
        File parent = destination.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs()) {
                throw new IOException("can't create parent directory "+parent+" ("+parent.getCanonicalPath()
                                              +") for "+this+" ("+node+")");
            }
        }

        // Write to a temporary file first, then rename it to the destination
        File temp;
        do {
            // The temporary name is the destination name plus .part_ and a number below 100,
            // retried until it is unused, so the destination itself is never partly written.
            temp = new File(parent, destination.getName()+".part_"+random.nextInt(100));
        } while (temp.exists());
        try {
            try {
                RemoteFileInputStream inputStream = new RemoteFileInputStream(this, priority, true);
                try {
                    try (FileOutputStream os = new FileOutputStream(temp)) {
                        StreamCopy.copy(inputStream, os, taskObserver);
                    }
                } finally {
                    inputStream.close();
                }
                inputStream.abortTransfer();

                // With overwrite set, the old file is removed first, because File.renameTo is not
                // guaranteed to replace an existing file.
                if (overwrite && destination.exists()) {
                    destination.delete();
                }
                // After a successful rename, the time stamp is set. If the range holds no bytes,
                // the saved file is passed to cache.saveToFile with the remote key.
                if (temp.renameTo(destination)) {
                    destination.setLastModified(dataRange.getLength());
                    if (!hasCachedBytes()) {
                        cache.saveToFile(destination, remoteFile.getKey());
                    }
                } else if (destination.length() != getSize() || destination.lastModified() != dataRange.getLength()) {
                    throw new IOException("Renaming "+temp+" to "+destination+" failed");
                }
            } catch (StorageException e) {
                // A StorageException from checkValid is wrapped, so callers only see IOException.
                throw (IOException) new IOException().initCause(e);
            }
        } finally {
            // The temporary file is deleted in every case. After a successful rename it no longer
            // exists, so this only cleans up after failures.
            temp.delete();
        }
        return destination;
    }

    @Override
    public final InputStream openStream()
            throws IOException {
        return new RemoteFileInputStream(this, Priority.DEFAULT, true);
    }

}
