/*
 * Maps EXIF orientation codes 1 to 8 to constants that carry a boolean flag and a rotation in
 * radians. fromExifValue scans the constants in declaration order and returns the first match, so
 * code 1 yields DEFAULT rather than TOP_LEFT. Unknown codes also yield DEFAULT.
 */
package image.resize;

public enum Orientation
{
    DEFAULT(1, false, 0),
    TOP_LEFT(1, false, 0),
    TOP_RIGHT(2, false, 0),
    BOTTOM_RIGHT(3, true, Math.toRadians(180)),
    BOTTOM_LEFT(4, false, 0),
    LEFT_TOP(5, false, 0),
    RIGHT_TOP(6, true, Math.toRadians(90)),
    RIGHT_BOTTOM(7, false, 0),
    LEFT_BOTTOM(8, true, -Math.toRadians(90));

    private int exifValue;
    private boolean mirrored;
    private double rotationRadians;

    private Orientation(int exifValue, boolean mirrored, double rotationRadians)
    {
        this.exifValue = exifValue;
        this.mirrored = mirrored;
        this.rotationRadians = rotationRadians;
    }
    
    public final double getRotationRadians()
    {
    	return this.rotationRadians;
    }

    public static Orientation fromExifValue(int exifValue)
    {
        for(Orientation o : Orientation.values())
        {
            if(o.exifValue == exifValue)
            {
                return o;
            }
        }
        return DEFAULT;
    }
}
