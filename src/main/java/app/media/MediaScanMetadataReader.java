package app.media;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import files.FileEntry;

import image.metadata.MetadataBase;

import media.extras.Extras;
import media.extras.MusicExtras;

import sys.ArrayUtils;

/**
 * Reads audio metadata by having the platform media scanner scan one file and then querying the
 * returned media store row. One instance serves one scan.
 */
public final class MediaScanMetadataReader extends MetadataBase implements MediaScannerConnection.MediaScannerConnectionClient
{
    private MediaScannerConnection scannerConnection;
    private final Context context;
    /**
     * Set once by onScanCompleted and never reset. Read under this instance's lock in awaitScan.
     */
    private volatile boolean scanDone;

    @Override public final Extras getExtras() {
        // this function call blocks until metadata is available
        return this.buildMetadata();
    }

    public MediaScanMetadataReader(final Context context, final FileEntry source) {
        this.context = context;
        this.source = source;
        this.scanDone = false;
    }

    /**
     * Must run before getExtras, or awaitScan waits forever for a completion that never comes.
     */
    public final void startScan() {
        this.scannerConnection = new MediaScannerConnection(this.context, MediaScanMetadataReader.this);
        this.scannerConnection.connect();
    }

    private MusicExtras buildMetadata() {
        // makes sure that scan for the file is done
        awaitScan();

        final MusicExtras extras = new MusicExtras();

        extras.setArtist(this.properties.get("artist"));
        extras.setAlbum(this.properties.get("album"));
        extras.setComposer(this.properties.get("composer"));

        // setting the duration as long if present, otherwise 0
        try {
            // A missing or non-numeric duration becomes 0. The stored value is used as is, with no
            // unit conversion.
            extras.setDuration(this.properties.containsKey("duration") ? Long.parseLong(this.properties.get("duration")) : 0L);
        } catch (final NumberFormatException e) {
            extras.setDuration(0L);
        }

        extras.setGenre(this.properties.get("genre"));
        extras.setTitle(this.properties.get("title"));

        // setting the year if present, otherwise 0
        try {
            // A value that is missing, non-numeric or outside the short range (e.g. 40000) becomes
            // 0.
            extras.setTrackNumber(this.properties.containsKey("year") ? Short.parseShort(this.properties.get("year")) : 0);
        } catch (final NumberFormatException e) {
            extras.setTrackNumber((short) 0);
        }

        // return all metadata properties collected
        return extras;
    }

    /**
     * Scanning begins only once connected. A null MIME type leaves the type to the scanner.
     */
    @Override
    public final void onMediaScannerConnected()
    {
        // scan only the requested file
        this.scannerConnection.scanFile(this.source.getPath(), null);
    }

    // called once the scan is completed for a file
    @Override public synchronized final void onScanCompleted(final String path, final Uri uri)
    {
        // this reader will deal with extraction of audio meta data
        final String[] columns = {
                "album",
                "artist",
                "title",
                "duration",
                "composer",
                "genre",
                "year", };

        // ensure to read from a database only the results for this file and not others
        if (uri != null && this.source.getPath().equals(path)) {
            // A null uri, or a callback for another path, reads nothing. The connection is still
            // closed and waiters are still released below.
            final Cursor cur = this.context.getContentResolver().query(uri, null, null, null, null);

            if (cur != null) {
                if (cur.moveToFirst()) {
                    // Every row is read. If several rows match, later values overwrite earlier
                    // ones.
                    do {
                        String column = "cur.columnCount=" + cur.getColumnCount();

                        for (int columnIndex = 0; columnIndex < cur.getColumnCount(); columnIndex++) {
                            // Only the listed columns are kept, stored under the column name with
                            // the value as the cursor returns it.
                            if (sys.ArrayUtils.containsElement(columns, cur.getColumnName(columnIndex))) {
                                final String value = cur.getString(columnIndex);
                                column = "reading column " + columnIndex + ", " + cur.getColumnName(columnIndex) + "=" + value;
                                this.properties.put(cur.getColumnName(columnIndex), value);
                            }
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }

        // disconnect
        this.scannerConnection.disconnect();

        // and signal that the scan is done
        this.scanDone = true;

        // notify any thread waiting for this scan operation inside awaitScan()
        this.notifyAll();
    }

    /**
     * The loop guards against spurious wakeups. An interrupt is re-flagged and waiting continues,
     * so interruption never ends the wait early.
     */
    private synchronized void awaitScan() {
        // the thread currently executing is left blocked until the scan is done
        while(!this.scanDone) {

            try {
                // wait on this instance until onScanCompleted signals the end of the scan
                this.wait();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();

            }
        }
    }
}
