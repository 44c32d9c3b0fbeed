/*
 * Picks a metadata reader from the type code that FileTypes gives for the MIME type and returns
 * that reader's extras. Code 0 gets an EXIF reader. Code 2 gets a media-scanner reader whose scan
 * starts at once. Any other code gets no reader, so openStream returns null.
 */
package app.media;

import android.content.Context;

import app.access.FileTypes;

import app.lookup.StreamOpener;

import files.FileEntry;

import image.metadata.MetadataBase;

import media.extras.Extras;

import java.io.IOException;

public final class MetadataExtractorFactory implements StreamOpener
{
    private final Context context;

    public MetadataExtractorFactory(final Context context) {
        this.context = context;
    }

    @Override public final Extras openStream(final FileEntry file, final String mimeType) throws IOException {
        Extras result = null;

        // select an extractor
        MetadataBase extractor = this.pickReader(file, mimeType);
        if (extractor != null) {
            // Any exception while building extras is swallowed and null is returned; for the
            // scanner reader this call blocks until the scan has completed.
            try {
                result = extractor.getExtras();
            } catch (final Exception e) {
                // metadata extraction failed, no extras
            }
        }

        return result;
    }

    private MetadataBase pickReader(final FileEntry source, final String mimeType) throws IOException {
        MetadataBase result = null;

        try {
            switch (FileTypes.typeOf(mimeType))
            {
                case 0:
                    // image: return an EXIF / metadata extractor
                    result = new ExifMetadataReader(source);
                    break;

                // The scan must start before the reader is returned: getExtras waits for the
                // scan-completed callback, and without startScan it would wait forever.
                case 2:
                    // music: return a scanner for the android media interface
                    final MediaScanMetadataReader reader = new MediaScanMetadataReader(this.context, source);

                    // return the reader
                    result = reader;

                    // begin the scan for the file
                    reader.startScan();
                    break;

                default: break;
            }
        } catch (final Error e) {
            result = null;
        }

        return result;
    }
}
