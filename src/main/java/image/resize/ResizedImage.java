/*
 * Result of a resize, exposing a byte array, a size value and its dimensions.
 */
package image.resize;

public interface ResizedImage{
	byte[] getBytes();
	int getSize();
	Dimensions getDimensions();
}
