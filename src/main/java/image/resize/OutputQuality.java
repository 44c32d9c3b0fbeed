/*
 * Named output qualities with numeric values; getQuality returns them as double, so THUMB gives
 * 85.0 and DEFAULT gives -1.0.
 */
package image.resize;

public enum OutputQuality
{
    DEFAULT(-1),

    THUMB(85),

    REDUCED(75);

    private final int quality;

    private OutputQuality(int q)
    {
        quality = q;
    }

    /**
     * @return the quality value; DEFAULT yields -1
     */
    public final double getQuality()
    {
        return quality;
    }
}
