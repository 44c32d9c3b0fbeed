/*
 * Builds a ContentRecord for one file. When metadata is enabled, the constructor loads optional
 * metadata and runs a PreviewGenerator. If that generator yields large-thumbnail bytes, those
 * bytes replace the file as the source. It then calls analyze, which picks inline storage,
 * in-memory encryption with a cache import, or a blob upload, and retries when the file changes
 * during the read. All results are fixed by the end of construction and read through the getters.
 */
package app.upload3;

import app.access.KeyPair;
import app.cache4.DiskCache;
import app.content.ByteContent;
import app.content.ExternalFileData;
import app.content.SizeMismatchException;
import app.events.NoOpListener;
import app.events.TaskObserver;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.domain.DomainApplication;
import config.Config;
import callbacks2.AbstractDownloadContent;
import files.FileEntry;
import flags.RuntimeFlags;
import rpc.errors.RequestException;
import java.io.File;
import java.io.IOException;
import app.resource.NamedTimedByteArrayResource;
import media.extras.Extras;
import media.extras.ImageExtras;
import protocol.ApiException;
import protocol.TransferException;
import app.AppContexts;
import store.content.Content;
import store.content.InlineContent;
import torrent.cache.UploadCache;
import stream.transfer.ByteArrayDigestSource;
import stream.transfer.StreamParser;
import sys.IoUtils;

/**
 * Reads a file, generates its preview and metadata and turns its content into
 * a {@link ContentRecord}.
 */
public class AddFileTransaction
{
	/**
	 * Null when metadata is disabled or opening it threw IOException.
	 */
	private Extras metadata;

	/**
	 * Null when metadata is disabled or the generator threw ApiException; the preview getters then
	 * fall back to empty arrays or null.
	 */
	private PreviewGenerator previewGenerator;

	private final ContentRecord record;

	public AddFileTransaction(DiskCache cache, TaskObserver observer, String name, KeyPair keys, FileEntry file,
			ByteArrayDigestSource digestSource, boolean background) throws IOException, InterruptedException
	{
		// A null observer becomes a NoOpListener so analyze and the generator can report progress
		// without null checks.
		TaskObserver taskObserver;
		if (observer == null)
		{
			taskObserver = new NoOpListener();
		}
		else
		{
			taskObserver = observer;
		}
		assert digestSource != null;
		Messages.translate("AddFileTransaction.loadingof", name);

		FileEntry source = file;
		if (isMetadataEnabled())
		{
			try
			{
				this.metadata = DomainApplication.getMetadataFactory().openStream(file, name);
			}
			catch (IOException e)
			{
				// metadata is optional
			}
			try
			{
				previewGenerator = new PreviewGenerator(cache, taskObserver, name, file, file.getLastModified(), 0, null,
						digestSource);
				// With a large thumbnail, the record is built from the thumbnail bytes instead of
				// the original file. Dimensions go into ImageExtras only when both are positive.
				if (previewGenerator.getThumbnailBytes() != null)
				{
					source = new NamedTimedByteArrayResource(file.getName(), file.getLastModified(), previewGenerator.getThumbnailBytes());
					int width = previewGenerator.getThumbnailWidth();
					int height = previewGenerator.getThumbnailHeight();
					// A failed metadata load leaves metadata null, and instanceof is false for
					// null, so no cast is attempted.
					if (this.metadata instanceof ImageExtras && width > 0 && height > 0)
					{
						((ImageExtras) this.metadata).width = width;
						((ImageExtras) this.metadata).height = height;
					}
				}
			}
			catch (ApiException e)
			{
				// keep the original file as source
			}
		}
		// Strict mode allows no retries; otherwise a changing file is read up to three more times.
		record = analyze(taskObserver, cache, keys, source, RuntimeFlags.strict ? 0 : 3, digestSource, background);
	}

	/**
	 * Accepts exactly the values 0 through 3; for example 4 or -1 returns false.
	 */
	public static boolean isValidLevel(byte qos)
	{
		return qos == 0 || 1 == qos || 2 == qos || 3 == qos;
	}

	/**
	 * Returns an empty array instead of null when no generator was built.
	 */
	public final byte[] getPreviewBytes()
	{
		return previewGenerator == null ? new byte[0] : previewGenerator.getPreviewBytes();
	}

	public final byte[][] getPreviewChunks()
	{
		return previewGenerator == null ? new byte[0][] : previewGenerator.getPreviewChunks();
	}

	public final Extras getMetadata()
	{
		return metadata;
	}

	/**
	 * Null when no generator exists or it produced no preview, including one over its size limit.
	 */
	public final ContentRecord getThumbnail()
	{
		return previewGenerator == null ? null : previewGenerator.getPreview();
	}

	/**
	 * Reads the file and creates its record: small files are stored inline,
	 * large files are uploaded as a blob and the rest is encrypted in memory.
	 * Retries up to {@code retries} times if the file changes while it is read.
	 */
	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	private static ContentRecord analyze(TaskObserver observer, DiskCache cache, KeyPair keys, FileEntry file,
			int retries, ByteArrayDigestSource digestSource, boolean background) throws IOException,
			InterruptedException
	{
		// Only a SizeMismatchException with a changed modification time and retries left goes
		// round the loop again; every other path returns or throws.
		while (true)
		{
			// Captured before reading so the checks after the read can tell whether the file was
			// modified meanwhile.
			long lastModified = file.getLastModified();
			try
			{
				Messages.translate("AddFileTransaction.task.analyze", file.getName());
				long size = file.getLength();
				Content content;
				SymmetricKey key;
				// Size bands are: up to 4096 bytes stored inline, 4097 to 300000 encrypted in
				// memory, and above 300000 uploaded as a blob.
				if (size <= 4096L)
				{
					// Reports 2 * size / 1024 as progress, so a 4096-byte file reports 8.
					observer.onProgress((int) (2L * size / 1024L));
					observer.onComplete();
					byte[] bytes = IoUtils.readAndClose(file.openStream());
					// A length differing from getLength means the file changed under the read; the
					// catch below decides whether to retry.
					if (bytes.length != size)
					{
						throw new SizeMismatchException(bytes.length, size);
					}
					ExternalFileData data = new ExternalFileData(file, bytes, digestSource);
					InlineContent inline = new InlineContent(data.getChecksum(), bytes);
					key = data.getChecksum();
					content = inline;
				}
				else if (size > 300000L)
				{
					UploadCache uploader = cache.getBackend();
					FileStreamSource streamSource = new FileStreamSource(keys, file);
					String path = file.getPath();
					String cacheDir = AppContexts.getInstance().getDataDirectory().getLocalDir().getAbsolutePath();
					boolean inCacheDir;
					// A null path counts as inside the cache directory, as does any path starting
					// with the local data directory's absolute path.
					if (path != null && !path.startsWith(cacheDir))
					{
						inCacheDir = false;
					}
					else
					{
						inCacheDir = true;
					}
					StreamParser parser;
					if (background)
					{
						parser = uploader.openUploadSession(observer, streamSource, digestSource, inCacheDir);
					}
					else
					{
						parser = uploader.openSession(observer, streamSource, digestSource, inCacheDir);
					}
					// The blob branch returns before the modification check at the end. The
					// record's size argument is the size read above.
					if (path != null)
					{
						uploader.storePiece(parser.getFileStats(), parser.getChecksum(), new File(path));
					}
					// The size read from the file becomes the record's key size; the blob size
					// comes from the parser's result.
					return new BlobRecord(parser, size);
				}
				else
				{
					// Same progress formula; at the 300000 upper bound it reports 585.
					observer.onProgress((int) (2L * size / 1024L));
					observer.onComplete();
					byte[] bytes = IoUtils.readAndClose(file.openStream());
					if (bytes.length != size)
					{
						throw new SizeMismatchException(bytes.length, size);
					}
					ExternalFileData data = new ExternalFileData(file, bytes, digestSource);
					Messages.translate("AddFileTransaction.encrypt", file.getName());
					ByteContent encrypted = new ByteContent(bytes, data);
					content = encrypted.openStream();
					key = data.getChecksum();
					// The cast assumes the cache returns an AbstractDownloadContent here; any
					// other type throws ClassCastException.
					AbstractDownloadContent pending = (AbstractDownloadContent) cache.getOrCreate(content);
					try
					{
						cache.prepare();
						pending.importData(data, encrypted);
					}
					catch (TransferException e)
					{
						// Clearing the parameter forces the direct send below, and because it is
						// passed to the recursive retry, later attempts also send directly.
						background = false;
					}
					if (!background)
					{
						// store the content directly and wait until it is done
						try
						{
							// Blocks until onDone completes the future, which the sender receives
							// as its listener.
							VoidFuture done = new VoidFuture();
							DomainApplication.getCache().getSender().onPayload(done, encrypted.key, encrypted.data);
							done.await();
						}
						catch (RequestException e)
						{
							throw (IOException) new IOException().initCause(e);
						}
					}
				}

				// Only the inline and in-memory paths reach this check; a change here discards the
				// work and starts a fresh analyze call.
				if (lastModified != file.getLastModified())
				{
					if (RuntimeFlags.strict || retries <= 0)
					{
						throw new IOException(Messages.translate("AddFileTransaction.FileChanged", file.getName()));
					}
					return analyze(observer, cache, keys, file, retries - 1, digestSource, background);
				}
				// The size argument here is also the size read above.
				return new DirectRecord(content, key, size);
			}
			catch (SizeMismatchException e)
			{
				// An unchanged modification time means the mismatch is not blamed on an edit, so
				// it fails at once. For example, with retries 3 and a changed time, three more
				// reads are tried.
				if (lastModified == file.getLastModified() || retries <= 0)
				{
					throw (IOException) new IOException(Messages.translate("AddFileTransaction.FileChanged",
							file.getName())).initCause(e);
				}
				retries--;
			}
		}
	}

	public final ContentRecord getResult()
	{
		return record;
	}

	/**
	 * Metadata stays on unless the nometadata option has any non-null value.
	 */
	public static boolean isMetadataEnabled()
	{
		return Config.getInstance().getOptions().get("nometadata") == null;
	}
}
