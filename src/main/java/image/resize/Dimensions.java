/*
 * Read-only width and height pair used by thumbnailers and resized images.
 */
package image.resize;

public interface Dimensions{
	int getWidth();
	int getHeight();
}
