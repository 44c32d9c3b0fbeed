/*
 * Backs remote content with a LocalFile taken from the local file cache, and serves reads from it,
 * starting a transfer job when the wanted bytes are not yet local. The LocalFile is looked up
 * again whenever the weak reference is empty or the file is no longer valid; subclasses decide how
 * a missing file is created and how a transfer is started. open() must come before read(): it
 * acquires the file and pins it with a strong reference, and close() releases it. Finished jobs
 * are cleared through the job-listener callback, so later calls start fresh ones.
 */
package callbacks2;

import app.access.KeyPair;

import app.piece2.Priority;

import app.security.SymmetricKey;

import app.content.ByteContent;
import app.content.ContentAccessException;
import app.content.ExternalFileData;
import app.content.FileUnavailableException;
import app.content.LocalFile;

import app.jobs.JobStatus;

import localcache.LocalFileCache;

import store.content.Content;
import store.content.SizedContent;

import jobs.Job;

import listeners.JobListener;

import protocol.GeneralException;

import upload.error.UnavailableUploadException;

import sys.Time;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

public abstract class AbstractDownloadContent extends AbstractContent implements JobListener {

    protected final LocalFileCache manager;
    /**
     * Weak, so a file that is not open can be reclaimed; currentDownload holds the strong
     * reference while the content is open.
     */
    private WeakReference<LocalFile> downloadRef;
    private LocalFile currentDownload;
    /**
     * Guards downloadRef and currentDownload.
     */
    private final Object lock = new Object();
    /**
     * Job started by download(), while secondaryDownload holds the one started for reads.
     * Subclasses set both, and onStateChanged resets each to null once its job is done.
     */
    Job primaryDownload;
    Job secondaryDownload;

    /**
     * Always the remote, sized descriptor; getRemoteDescriptor's cast relies on the constructor
     * taking a SizedContent.
     */
    @Override public final Content getDescriptor() {
        return this.getRemoteDescriptor();
    }

    public AbstractDownloadContent(LocalFileCache manager, SizedContent descriptor) {
        super(descriptor);
        this.manager = manager;
    }

    public SizedContent getRemoteDescriptor() {
        return (SizedContent) super.getDescriptor();
    }

    @SneakyThrows(ContentAccessException.class)
    public final void importData(final ExternalFileData data, final ByteContent unused) throws IOException {
        // A retry after FileUnavailableException re-enters this method on the same thread while
        // the lock is held, which Java monitors allow. Each retry asks for the file again, and
        // that replaces a file that is no longer valid.
        synchronized (lock) {
            try {
                final LocalFile download = this.getOrCreateDownloadOrFallback();
                download.importData(data, unused, false);
                download.setNeeded(true);
            }
            catch (FileUnavailableException cannotRetry) {
                // just try it again
                this.importData(data, unused);
            }
        }
    }

    @Override public final void onProgress(Job job, int now, int max) {
    }

    /**
     * Only done states matter. The matching field is cleared, so the next read or download creates
     * a new job instead of reusing a finished one.
     */
    @Override public final void onStateChanged(Job job, JobStatus status, IOException cause) {
        if (status.isDone()) {
            if (job == this.secondaryDownload) {
                this.secondaryDownload = null;
            }
            else if (job == this.primaryDownload) {
                this.primaryDownload = null;
            }
        }
    }

    private LocalFile getCachedDownload() {
        synchronized (this.lock) {
            LocalFile result = downloadRef == null ? null : downloadRef.get();
            return result;
        }
    }

    public LocalFile getOrCreateDownload() {
        synchronized (this.lock) {
            LocalFile download = downloadRef == null ? null : downloadRef.get();
            // A cleared reference or an invalid file both trigger a new lookup. The cache may have
            // no entry, and then null is returned and stored in the weak reference.
            if (download == null || !download.isValid()) {
                download = manager.get(this.getRemoteDescriptor());
                downloadRef = new WeakReference<LocalFile>(download);
            }
            return download;
        }
    }

    /**
     * Works like getOrCreateDownload, but when the cache has no entry the subclass builds one
     * through createDownload.
     */
    public LocalFile getOrCreateDownloadOrFallback() {
        synchronized (this.lock) {
            LocalFile download = downloadRef == null ? null : downloadRef.get();
            if (download == null || !download.isValid()) {
                download = manager.get(this.getRemoteDescriptor());
                if (download == null) {
                    download = this.createDownload(this.manager);
                }
                downloadRef = new WeakReference<LocalFile>(download);
            }
            return download;
        }
    }

    /**
     * Precondition: open() has been called, so the cached file exists and is in use. When the byte
     * at filePos is missing, a transfer is started at the caller's priority and the call waits up
     * to patience milliseconds. Otherwise it reads what is there and recurses for the rest after a
     * short read.
     */
    @Override public final int read(final Job[] populate, final KeyPair shared, SymmetricKey context, byte[] data, long filePos, int offset, int length, int patience, final Priority priority) throws IOException, InterruptedException, TimeoutException {
        LocalFile download = this.getCachedDownload();
        assert download != null;
        assert download.isInUse();
        Job hint = null;
        Job primary = null;
        try {
            if (!download.hasDataAt(filePos)) {
                primary = this.startDownload(shared, priority);
                try {
                    long startTime = Time.millis();
                    int startPatience = patience;
                    // wait for the data in steps of at most 5 seconds, using up the patience
                    while (patience > 0) {
                        // Example: a patience of 12000 waits 5000, then 5000 again with 7000 left,
                        // then 2000 with 2000 left. A third failure brings patience to -3000 and
                        // rethrows. A primary job in the FAILED state ends the wait early with its
                        // own error.
                        try {
                            download.awaitData(Math.min(patience, 5000), filePos);
                            break;
                        }
                        catch (GeneralException e) {
                            patience -= 5000;
                            if (patience <= 0) {
                                throw e;
                            }
                            if (primary != null && primary.getStatus().getState() == JobStatus.FAILED) {
                                throw primary.getStatus().getError();
                            }
                        }
                    }
                    // Reached either after the data arrived or with patience already at zero or
                    // below, in which case no wait was made.
                    int read = download.read(context, data, filePos, offset, length);
                    // Time spent so far is taken from the patience this call started with, for the recursive
                    // read.
                    int patienceLeft = startPatience - (int) (Time.millis() - startTime);
                    // The remainder is read recursively from the advanced position, with only the
                    // time left, which may already be zero or negative.
                    if (read < length) {
                        int extraRead =
                            this.read(populate, shared, context, data, filePos + read, offset + read, length - read,
                                patienceLeft, priority);
                        read += extraRead;
                    }
                    return read;
                }
                catch (GeneralException e) {
                    // patience here is the value left after the wait loop, not the value the call
                    // started with.
                    String message =
                        "Read request timed out, data not here, patience was: " +
                            patience;
                    // Without a job, the timeout's cause is the wait failure. With one, the cause
                    // is the job's own error, and the message also carries the job and its status.
                    if (primary == null) {
                        throw (TimeoutException) new TimeoutException(message).initCause(e);
                    }
                    else {
                        message = message + ", download: " + primary + ": " + primary.getStatus();
                        throw (TimeoutException) new TimeoutException(message).initCause(
                            primary.getStatus().getError());
                    }
                }
            }
            int result = download.read(context, data, filePos, offset, length);
            if (result < length && result > 0) {
                // will re-check hasDataAt() and start new download if necessary.
                // eventually, either length bytes have been read or eof has been encountered (-> result <= 0, no recursion).
                return result +
                    this.read(populate, shared, context, data, filePos + result, offset + result, length - result,
                        patience, priority);
            }
            // The data was already local, so only a hint-priority transfer is requested. An
            // unavailable upload is ignored because the read has already succeeded.
            try {
                hint = this.startDownload(shared, Priority.HINT);
            }
            catch (UnavailableUploadException ignore) {
            }
            return result;
        }
        finally {
            // Reports the job to the caller through populate[0], preferring the job started for
            // missing data over the hint. ContentInputStream uses it to decide whether to keep
            // waiting after a timeout.
            if (primary != null && populate != null) {
                populate[0] = primary;
            }
            else if (hint != null && populate != null) {
                populate[0] = hint;
            }
        }
    }

    @Override public final boolean isComplete() {
        // Uses the overridable lookup, which the subclasses narrow to their own LocalFile type and
        // which may return null.
        LocalFile download = this.getOrCreateDownload();
        return download != null && download.isReadable();
    }

    @Override public final void open() throws IOException {
        LocalFile download = this.getOrCreateDownloadOrFallback();
        // The file is acquired before the strong reference is stored, and read() asserts that it
        // is in use.
        download.acquire();
        synchronized (lock) {
            currentDownload = download;
        }
    }


    @Override public final void close() throws IOException {
        LocalFile download = this.getCachedDownload();
        if (download != null) {
            download.release();
            synchronized (lock) {
                // Another open may still hold the file, so the strong reference is dropped only
                // when the file reports no more users.
                if (!download.isInUse()) {
                    currentDownload = null;
                }
            }
        }
    }

    @Override public final void saveToFile(File target, SymmetricKey context) {
        try {
            LocalFile download = this.getOrCreateDownloadOrFallback();
            if (download != null) {
                // The target file and key are attached to the local file. An IOException is
                // dropped, so the caller is not told when the attach fails.
                download.attachExternal(new ExternalFileData(target, context));
            }
        }
        catch (IOException ignore) {}
    }

    /**
     * Builds the LocalFile when the cache has none for this descriptor.
     */
    public abstract LocalFile createDownload(LocalFileCache manager);

    /**
     * May return null, meaning no job was started; this is how a HINT request can be refused.
     */
    protected abstract Job startDownload(KeyPair shared, Priority priority);

}
