/*
 * Does all its work in the constructor. It generates thumbnails for the file and retries once on a
 * protocol or connection failure. It then encrypts the preview image into the image cache and
 * wraps it in a DirectRecord, unless the preview is missing or over 300000 bytes. The thumbnail
 * bytes are taken after that step, and the getters read either these captured results or the
 * thumbnailer.
 */
package app.upload3;

import app.cache4.DiskCache;
import app.codec2.Formats;
import app.content.ByteContent;
import app.content.ExternalFileData;
import app.events.NoOpListener;
import app.events.TaskObserver;
import app.resources.Messages;
import app.state.ThumbnailGenerator;
import callbacks2.AbstractDownloadContent;
import files.FileEntry;
import java.io.IOException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.ApiException;
import protocol.ConnectionException;
import protocol.ProtocolException;
import store.content.Content;
import store.content.SingleChunkContent;
import stream.transfer.ByteArrayDigestSource;

/**
 * Generates the preview image and thumbnails for a file.
 */
public class PreviewGenerator
{
	private final ThumbnailGenerator thumbnailer;

	private final byte[][] previewChunks;

	private final byte[] previewBytes;

	/**
	 * Stays null when there is no preview or it was too large.
	 */
	private ContentRecord preview;
	
	private static final Logger logger = LoggerFactory.getLogger(PreviewGenerator.class);

	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	public PreviewGenerator(DiskCache imageCache, TaskObserver linker, String name, FileEntry entry, long previewSize, int previewChunkSize, ProfileUse pu, ByteArrayDigestSource bads) throws ApiException, IOException
	{
		if (linker == null) 
		{
			linker = new NoOpListener();
		}

		thumbnailer = new ThumbnailGenerator(entry, name);

		Messages.translate("AddFileTransaction.thumb", name);

		try
		{
			// onComplete is signalled before the first attempt; a failure on the second attempt is
			// not caught and leaves the constructor.
			linker.onComplete();
			thumbnailer.generateThumbnails(0);
		}
		catch (ProtocolException e)
		{
			// After a ProtocolException the listener is notified twice before retrying, while a
			// ConnectionException retries without notice.
			linker.onComplete();
			linker.onComplete();
			thumbnailer.generateThumbnails(0);
		}
		catch (ConnectionException e)
		{
			thumbnailer.generateThumbnails(0);
		}

		byte[] previewByteArray = thumbnailer.getPreview();
		if (previewByteArray != null)
		{
			// 300 * 1000 is 300000 bytes, so a preview of exactly 300000 bytes is still uploaded.
			if (previewByteArray.length > 300 * 1000)
			{// previews larger than 300 kB are not uploaded
				logger.warn("Skipping upload of preview image of "
						+ name + " because it is too large for a preview: " + Formats.formatBytes((double) previewByteArray.length));
			}
			else
			{
				ContentRecord previewExternal;
				
				// encrypt the preview image and hand it to the image cache
				ExternalFileData prevData = new ExternalFileData(previewSize, previewByteArray, bads);
				
				Messages.translate("AddFileTransaction.previewImage", name);
				ByteContent bc = new ByteContent(previewByteArray, prevData);
				
				Content previewC = bc.openStream();
				
				assert (previewC instanceof SingleChunkContent);
				// Assumes the cache returns an AbstractDownloadContent for single-chunk content. Any other type
				// fails the cast.
				AbstractDownloadContent cacheLoad = (AbstractDownloadContent) imageCache.getOrCreate(previewC);
				
				// Imports the encrypted bytes into the cache entry obtained above; the record
				// below reuses the same content, with the data's checksum as key.
				cacheLoad.importData(prevData, bc);
				
				previewExternal = new DirectRecord(previewC, prevData.getChecksum(), previewSize);
				
				preview = previewExternal;
			}
		}

		// Read whether or not the preview was uploaded.
		previewBytes = thumbnailer.getThumbBytes();
		previewChunks = thumbnailer.getThumbnails();
		
	}

	public final byte[] getThumbnailBytes()

	{
		// May return null; AddFileTransaction swaps its source only when this is non-null.
		return thumbnailer.getLargeThumb();
	}

	public final int getThumbnailWidth()
	{
		return thumbnailer.getImageWidth();
	}

	public final int getThumbnailHeight()
	{
		return thumbnailer.getImageHeight();
	}

	public final byte[] getPreviewBytes()

	{
		// An empty array replaces a null result.
		return previewBytes == null ? new byte[0] : previewBytes;
	}

	public final byte[][] getPreviewChunks()

	{
		return previewChunks == null ? new byte[0][] : previewChunks;
	}

	public final ContentRecord getPreview()
	{
		return preview;
	}
}
