/*
 * Builds thumbnail data for an image file. The constructor rejects content types that FileTypes
 * does not class as images, and generateThumbnails fills the fields that the getters return, which
 * stay null or zero until it completes. With a nonzero minSize it first makes a large version,
 * whose size and dimensions replace the file's in the later checks. It then makes a preview when
 * needed, resizes bounded by 192, 96 and 16, and one code per thumbnail. The thumbnailer is closed
 * in a finally block on every path.
 */
package app.state;

import app.access.FileTypes;
import app.codec2.Formats;
import app.domain.DomainApplication;
import app.upload3.AddFileTransaction;
import files.FileEntry;
import image.resize.Dimensions;
import image.resize.OutputQuality;
import image.resize.Orientation;
import image.resize.ResizedImage;
import image.resize.Thumbnailer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.ApiException;
import protocol.ResponseMessage;
import sys.IoUtils;

public class ThumbnailGenerator {

	private static final Logger logger               = LoggerFactory.getLogger(ThumbnailGenerator.class);

	private final FileEntry file;

	private int imageHeight;

	private int imageWidth;

	private byte[][] thumbnails;

	private ResizedImage preview;

	private byte[] thumbBytes;

	private ResizedImage largeThumb;

	public ThumbnailGenerator(FileEntry file, String contentType) throws ApiException {
		if (!FileTypes.isImageType(FileTypes.typeOf(contentType))) {
			throw new ApiException(new ResponseMessage(contentType + " is not thumbnailable"));
		}
		this.file = file;
	}

	public final void generateThumbnails(int minSize) throws ApiException {

		// minSize 0 turns the large version off. Any other value must be 192 or more.
		assert minSize == 0 || minSize >= 192;

		Thumbnailer thumbnailer = DomainApplication.createThumbnail(file);
		try {
			long size = file.getLength();
			Dimensions initialDim = thumbnailer.getDimensions();
			// A 4000x3000 image with minSize 2048 gets a large version bounded by 2048, and
			// imageWidth and imageHeight take its size. With minSize 0 they stay 0.
			if (minSize != 0 && Math.max(initialDim.getWidth(), initialDim.getHeight()) > minSize) {
				ResizedImage largeVersion = thumbnailer.resize(minSize, minSize, OutputQuality.DEFAULT, true, true);
				if (largeVersion != null) {
					size = largeVersion.getSize();
					initialDim = largeVersion.getDimensions();
					if (initialDim == null) {
						logger.warn("Skipping thumbnail - unknown format");
						throw new ApiException();
					}
					this.imageWidth  = initialDim.getWidth();
					this.imageHeight = initialDim.getHeight();
					largeThumb = largeVersion;
				}
			}
			// A preview is made for a non-default orientation, more than 300000 bytes, a side over
			// 1024, or a name ending in .svg. size and initialDim belong to the large version when
			// one was made.
			if (thumbnailer.getOrientation() != Orientation.DEFAULT ||
					size > 300000L ||
					Math.max(initialDim.getWidth(), initialDim.getHeight()) > 1024 ||
					file.getName().endsWith(".svg")) {
				compressPreview(300000, thumbnailer, initialDim);
			}

			ResizedImage thumb192 = null;
			// The 192 thumbnail is only tried when a side exceeds 96. For example, 120x80 gets one
			// and 90x90 does not.
			if (initialDim.getWidth() > 96 || initialDim.getHeight() > 96) {
				thumb192 = thumbnailer.resize(192, 192, OutputQuality.DEFAULT, false, false);
			}

			ResizedImage thumb96 = thumbnailer.resize(96, 96, OutputQuality.THUMB, false, false);
			assert thumb96 != null;
			ResizedImage thumb16 = thumbnailer.resize(16, 16, OutputQuality.THUMB, false, false);
			assert thumb16 != null;

			// don't keep thumb192 if too large
			if (thumb192 != null && thumb192.getSize() > 100000) {
				logger.warn("Skipping large thumbnail - too large");
				thumb192 = null;
			}

			//don't keep any if sizes too big
			if (thumb96.getSize() > 100000 ||
				thumb16.getSize() > 100000) {
				logger.error("Thumbnails too large - skipping");
				throw new ApiException();
			}

			byte[][] thumbs;
			// Thumbnails are stored largest first.
			if (thumb192 == null) {
				thumbs = new byte[][]{thumb96.getBytes(), thumb16.getBytes()};
			} else {
				thumbs = new byte[][]{thumb192.getBytes(), thumb96.getBytes(), thumb16.getBytes()};
			}

			// thumbBytes has one entry per thumbnail, in the same order as thumbs.
			switch (thumbs.length) {
			case 2:
				thumbBytes = new byte[]{'5', '3'};
				break;
			case 3:
				thumbBytes = new byte[]{'6', '5', '3'};
				break;
			default:
				assert false;
			}
			this.thumbnails = thumbs;

		} finally {
			IoUtils.closeQuietly(thumbnailer);
		}
	}

	/**
	 * Tries up to three ways to get the preview under 300000 bytes. First the original size
	 * clamped to 8..1024 per side at THUMB quality, then 1024 at REDUCED quality, then 800 at
	 * REDUCED with quality lowered stepwise. The last result is kept even if it is still too
	 * large.
	 */
	private final void compressPreview(int maxSize, Thumbnailer thumbnailer, Dimensions initialDim)
			throws ApiException {

		// resize image to max 1024px and keep it if size is okay
		this.preview = thumbnailer.resize(Math.max(8, Math.min(1024, initialDim.getWidth())),
										  Math.max(8, Math.min(1024, initialDim.getHeight())),
										  OutputQuality.THUMB, false, false);

		// Preview too big, keep increasing compression until we reach the desired size
		if (this.preview.getSize() > 300000) {

			logger.info("Preview image of " + file.getName() + " too large (" + Formats.formatBytes((double) this.preview.getSize())	+ ") - increasing compression");

			this.preview = thumbnailer.resize(1024, 1024, OutputQuality.REDUCED, false, false);

			if (this.preview.getSize() > 300000) {

				logger.info("Preview image of " + file.getName() + " still too large (" + Formats.formatBytes((double) this.preview.getSize())	+ ") - reduzing size");

				double quality = OutputQuality.REDUCED.getQuality();

				this.preview = thumbnailer.resize(800, 800, OutputQuality.REDUCED, false, false);

				// lower the quality in steps of 10 until the preview fits
				while (this.preview.getSize() > 300000 && quality > 0) {
					// Starting from quality q, the loop tries q-10, q-20 and so on. It stops at
					// the first result within 300000 bytes or once quality is no longer above
					// zero.
					quality -= 10;
					this.preview = thumbnailer.resize(800, 800, quality, false);
				}

				// this is the worst we can do
				logger.info("Preview image of " + file.getName() + " still too large ("	+ Formats.formatBytes((double) this.preview.getSize())	+ ") for quality " + quality + ". Can not do anything else");
			}
		}
	}

	/**
	 * Returns null when no large version was made, for example with minSize 0 or an image whose
	 * longer side is already within minSize.
	 */
	public final byte[] getLargeThumb() {
		return largeThumb == null ? null : largeThumb.getBytes();
	}

    public final int getImageHeight() {
        return imageHeight;
    }

    public final int getImageWidth() {
        return imageWidth;
    }

    public final byte[][] getThumbnails() {
        return thumbnails;
    }

    public final byte[] getPreview() {
        return preview == null ? null : preview.getBytes();
    }

    public final byte[] getThumbBytes() {
        return thumbBytes;
    }

	@Override
	public String toString() {
		return ThumbnailGenerator.class.getSimpleName() + '(' + file + ')';
	}
}
