/*
 * Contract for resizing an image to a target size and reporting dimensions and an Orientation;
 * being Closeable, it fits try-with-resources.
 */
package image.resize;

import protocol.ApiException;

import java.io.Closeable;

public interface Thumbnailer extends Closeable
{
    ResizedImage resize(int width, int height, double quality, boolean alreadyRotated) throws ApiException;
    ResizedImage resize(int targetWidth, int targetHeight, OutputQuality quality, boolean blend, boolean limitToImageSize) throws ApiException;
    Dimensions getDimensions();
    Orientation getOrientation();
}
