/*
 * Copies a file from the roof file I/O interface into a local folder. download first checks
 * whether the local copy is already current; if not, it streams the file into a sibling ".part"
 * file through a blocking or a future-based read loop, renames that file over the target and sets
 * its modification time. The read handle is closed and destroyed in a finally block, and the
 * temporary file is deleted afterwards. FlaggedException, TimeoutException and RoofException are
 * wrapped into an IOException, while openStream gives a plain stream over the same file.
 */
package app.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.access.FileName;
import app.codec2.FileUtil;
import app.error.FileAccessException;
import app.error.FlaggedException;
import app.events.TaskObserver;

import com.lanladex.roof.capabilities.IRoofInterface;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileIOInputStream;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;

import futures.ExceptionalFuture;

import torrent.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Exports a roof file to the local file system, reading it either
 * synchronously or asynchronously.
 */
final class FileExporter implements FileDownloader {
	final RoofFile owner;
	private final Logger logger;
	private int handle;

	FileExporter(final RoofFile owner) {
		this.owner = owner;
		this.logger = LoggerFactory.getLogger(FileExporter.class);
		this.handle = -1;
	}

	@Override
	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	public final File download(final File folder, final FileName localName,
                             final boolean overwrite, TaskObserver observer) throws IOException {
        try {
            // Only the last path component of the sanitized name is used, so the output always
            // lands directly in folder.
            final File out =  new File(folder, localName.sanitized().getName());
            final FileAttributes attrs = owner.getAttributes();
            // When the local copy already matches size and modification date, nothing is read: the
            // observer gets the whole size as progress, then completion, and the existing file is
            // returned.
            if (FileUtil.isUpToDate(out, attrs.getFileSize(),
                    attrs.getModificationDate())) {
                observer.onProgress(attrs.getFileSize());
                observer.onComplete();
                return out;
            }
            // An existing but outdated file is replaced only when overwrite is set.
            if (out.exists() && !overwrite) {
                throw new FileAccessException(out);
            }
            // Data is written to a ".part" file first, so a partly written download never takes
            // the target name; for example "a.txt" is written as "a.txt.part".
            final File part = new File(folder, out.getName() + ".part");
            final int h = owner.fileIO.open(owner.getFileId(),
                    ModeOpen.READ);
            try {
                final FileOutputStream fos = new FileOutputStream(
                        part);
                try {
                    final FileChannel dst = fos
                            .getChannel();
                    // The I/O object is cast to IRoofInterface to choose the read loop by whether
                    // it reads asynchronously.
                    if (((IRoofInterface) owner.fileIO).isAsync()) {
                        pumpAsync(dst, h, attrs, observer);
                    } else {
                        // pumpSync ends by throwing EndOfFileException after the last chunk, and
                        // the catch below treats that as normal completion.
                        pumpSync(dst, h, attrs, observer);
                    }
                } catch (final EndOfFileException e) {
                    // ignore
                } finally {
                    // Closing the stream in finally also releases dst, because the channel belongs
                    // to this stream.
                    fos.close();
                }

                // renameTo reports failure by returning false rather than throwing, so it is
                // turned into an IOException here.
                if (!part.renameTo(out)) {
                    throw new IOException("Renaming " + part + " to " + out
                            + " failed");
                }
                // The local file takes the remote modification date, so a later isUpToDate check
                // can match it.
                out.setLastModified(attrs.getModificationDate());
            } finally {
                try {
                    // The handle is closed and destroyed even when copying failed; an invalid
                    // handle is only logged.
                    owner.fileIO.close(h);
                    owner.fileIO.destroy(h, 1);
                } catch (final InvalidHandleException e) {
                    logger.warn("", e);
                }
                // After a successful rename the part file no longer exists; after a failure this
                // removes the leftover.
                part.delete();
            }
            return out;
        } catch (FlaggedException e) {
            // Each of the three caught failures becomes an IOException with the message "Export
            // failed." and the original exception as its cause.
            throw (exportFailure(e));
        } catch (TimeoutException e) {
            throw (exportFailure(e));
        } catch (RoofException e) {
            throw (exportFailure(e));
        }
    }

    /**
     * Reads the file in chunks of at most RoofFile.readSize bytes into one direct buffer, writes
     * each chunk to dst and advances the offset by the bytes actually written; with a readSize of
     * 1000 and a size of 2500, the reads ask for 1000, 1000 and 500 bytes.
     */
    @lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
    private void pumpSync(final FileChannel dst, final int h, final FileAttributes attrs, final TaskObserver observer)
            throws RoofException, IOException {
        final ByteBuffer buf = ByteBuffer.allocateDirect(RoofFile.readSize);
        for (long off = 0; off < attrs.getFileSize();) {
            ((Buffer) buf).clear();
            // The buffer is cleared before each read and flipped after it, so the write sees
            // exactly the bytes just read.
            owner.fileIO.read(h, off, (int) Math.min(
                    RoofFile.readSize, attrs.getFileSize() - off), 0, buf);
            ((Buffer) buf).flip();
            final int written = dst.write(buf);
            off += written;
            observer.onProgress(written);
            observer.onComplete();
        }
        // Reaching the end is signalled by this throw, which download catches.
        throw new EndOfFileException();
    }
    
    /**
     * Requests chunks with read_async, queues the futures in file order and writes results from
     * the head of the queue; it returns once every chunk has been requested and the queue is
     * empty.
     */
    private void pumpAsync(final FileChannel dst, final int h, final FileAttributes attrs, final TaskObserver observer)
            throws TimeoutException {
    	try {
    		final LinkedList<ExceptionalFuture<ByteBuffer, RoofException>> o =
    				new LinkedList<ExceptionalFuture<ByteBuffer, RoofException>>();
    		long off = 0;
    		while (true) {
    			if (off < attrs.getFileSize()) {
    				final long len = Math.min(RoofFile.readSize, attrs.getFileSize() - off);

    				final ExceptionalFuture<ByteBuffer, RoofException> f = owner.fileIO
    						.read_async(h, off, (int) len, 0, null);
    				// The offset advances by the requested length, not by the bytes received.
    				off += len;

    				o.add(f);
    				observer.onComplete();
    			} else if (o.size() == 0) {
    				// all reads issued and all buffers written
    				return;
    			}
    			if (o.size() <= 0 && !o.element().isDone()) {
    				continue;
    			}
    			// Waits on the oldest read with a two-minute limit and reports the number of bytes
    			// written as progress.
    			observer.onProgress(dst.write(o.remove().checkedGet(2, TimeUnit.MINUTES)));
    		}
    	} catch (final Throwable e) {
    		// Any throwable, including checked exceptions the signature does not declare, is
    		// rethrown unchanged through sneakyRethrow.
    		throw sneakyRethrow(e);
    	}
    }

	/**
	 * Throws the given exception unchecked by casting it to a type variable that is erased at
	 * runtime; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(
			final Throwable exception) throws T {
		throw (T) exception;
	}

	private static IOException exportFailure(final Exception e) {
		final IOException io = new IOException("Export failed.");
		io.initCause(e);
		return io;
	}

	/**
	 * Returns a stream over the whole file from offset zero, separate from the download path.
	 */
	@Override
    public final InputStream openStream() throws FlaggedException,
            IOException {
        return new FileIOInputStream(owner.fileIO, owner.getSize(),
                owner.getFileId(), 0);
    }

}
