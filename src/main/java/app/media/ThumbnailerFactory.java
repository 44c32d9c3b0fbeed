/*
 * Resolves every file to a new image thumbnailer; a file with no path or an undecodable image
 * makes construction throw ApiException.
 */
package app.media;

import files.FileEntry;

import image.resize.Thumbnailer;

import app.lookup.FileLookup;

import protocol.ApiException;

public final class ThumbnailerFactory implements FileLookup {

    @Override public final Thumbnailer resolve(final FileEntry file) throws ApiException {
        return new ImageThumbnailer(file);
    }
}
