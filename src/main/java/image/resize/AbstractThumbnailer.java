/*
 * Adapts the OutputQuality resize to the numeric one, passing blend in the fourth position and
 * ignoring limitToImageDimensions.
 */
package image.resize;

import protocol.ApiException;

public abstract class AbstractThumbnailer implements Thumbnailer
{

    @Override
    public ResizedImage resize(int targetWidth, int targetHeight, OutputQuality quality, boolean blend, boolean limitToImageDimensions) throws ApiException
    {
        return resize(targetWidth, targetHeight, quality.getQuality(), blend);
    }
}
