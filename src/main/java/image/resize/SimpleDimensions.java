/*
 * Immutable Dimensions with width and height fixed at construction; nothing is validated, so zero
 * or negative values pass through.
 */
package image.resize;

public final class SimpleDimensions implements Dimensions{

	private final int width;
	private final int height;
	
	public SimpleDimensions(int width, int height)
	{
		this.width=width;
		this.height=height;
	}
	
	@Override
	public final int getWidth() {
		return width;
	}

	@Override
	public final int getHeight() {
		return height;
	}

}
