/*
 * Holds one encoded thumbnail: its bytes, its dimensions and the thumbnailer passed in; getSize
 * reports the byte count, not the pixel area.
 */
package app.media;

import image.resize.Dimensions;
import image.resize.ResizedImage;
import image.resize.SimpleDimensions;

final class EncodedThumbnail implements ResizedImage {

    final ImageThumbnailer thumbnailer;
    final byte[] bytes;
    final SimpleDimensions size;

    EncodedThumbnail(final ImageThumbnailer thumbnailer, final byte[] bytes, final SimpleDimensions size) {
        this.thumbnailer = thumbnailer;
        this.bytes = bytes;
        this.size = size;
    }

    @Override public final byte[] getBytes() {
        return this.bytes;
    }

    @Override public final int getSize() {
        return this.bytes.length;
    }

    @Override public final Dimensions getDimensions() {
        return this.size;
    }
}
