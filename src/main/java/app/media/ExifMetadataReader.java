/*
 * Adds EXIF data to the base image metadata by copying a fixed set of tags from the file at the
 * source path into the inherited property map. The tags are orientation, camera make and model,
 * flash, date, focal length, white balance and the GPS fields.
 */
package app.media;

import android.media.ExifInterface;

import files.FileEntry;

import image.metadata.ImageMetadata;

import java.io.IOException;

/**
 * Special extraction of metadata of images.
 */
public final class ExifMetadataReader extends ImageMetadata {

    public ExifMetadataReader(final FileEntry source) throws IOException {
        super(source);
    }

    // reads the EXIF metadata from the File
    @Override public final void read(final FileEntry source) throws IOException {
        // first call the super to get basic image data extracted
        super.read(source);

        // The base read has already run, so EXIF values are added on top of its properties. If
        // opening the EXIF data throws IOException, it is caught here, so read completes with only
        // the base properties.
        try {
            final ExifInterface exif = new ExifInterface(source.getPath());

            this.copyAttribute(exif, ExifInterface.TAG_ORIENTATION);
            this.copyAttribute(exif, ExifInterface.TAG_MODEL);
            this.copyAttribute(exif, ExifInterface.TAG_FLASH);
            this.copyAttribute(exif, ExifInterface.TAG_DATETIME);
            this.copyAttribute(exif, ExifInterface.TAG_FOCAL_LENGTH);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_DATESTAMP);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_LATITUDE);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_LATITUDE_REF);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE_REF);
            this.copyAttribute(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD);
            this.copyAttribute(exif, ExifInterface.TAG_MAKE);
            this.copyAttribute(exif, ExifInterface.TAG_WHITE_BALANCE);
        } catch (final IOException e) {
            final String message = e.getMessage();
        }
    }

    /**
     * Tags missing from the file yield null and are skipped, so only tags present in the file get
     * a key.
     */
    private void copyAttribute(final ExifInterface source, final String attribute) {
        // retrieve the attribute value
        String value = source.getAttribute(attribute);
        if (value != null) {
            // copy the attribute value in the local map
            properties.put(attribute, value);
        }
    }
}
