/*
 * Holds four segmentation values and converts them to and from a 13-byte form. That form is a
 * version byte 1, two shorts m and n, then the block size and block count as ints; read and write
 * use the same order, so they round-trip.
 */
package app.upload3;

import java.nio.ByteBuffer;

/**
 * A list of the parameters used to segment a stream.
 */
public class FragmentationParameters
{


	private FragmentationParameters(ByteBuffer b)
	{
		byte version = b.get();
		short m = b.getShort();
		short n = b.getShort();
		int fSize = b.getInt();
		int numBlocks = b.getInt();
		
		// Checked only after all 13 bytes are consumed, so the buffer has already advanced.
		assert version == 1;
		
		this.paramM = m;
		this.paramN = n;
		this.blockSize = fSize;
		this.numberOfBlocks = numBlocks;
	}
	public final int getNumberOfBlocks()
	{
		return numberOfBlocks;
	}

	public final int getBlockSize()
	{
		return blockSize;
	}

	private short paramM;

	private short paramN;

	private int numberOfBlocks;

	private int blockSize;

	/**
	 * Needs 13 bytes remaining, or ByteBuffer throws BufferOverflowException.
	 */
	public final void write(ByteBuffer out)
	{
		out.put((byte) 1);
		out.putShort(paramM);
		out.putShort(paramN);
		out.putInt(blockSize);
		out.putInt(numberOfBlocks);

	}

	public static FragmentationParameters read(ByteBuffer buff)
	{
		return new FragmentationParameters(buff);
	}

	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = 1;
		result = prime * result + blockSize;
		result = prime * result + paramM;
		result = prime * result + paramN;
		result = prime * result + numberOfBlocks;

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;

		if (obj == null) return false;

		// Uses class equality, not instanceof, so a subclass never equals this class.
		if (getClass() != obj.getClass()) return false;

		FragmentationParameters other = (FragmentationParameters) obj;

		if (blockSize != other.blockSize) return false;

		if (paramM != other.paramM) return false;

		if (paramN != other.paramN) return false;

		if (numberOfBlocks != other.numberOfBlocks) return false;

		return true;
	}

	@Override
	public String toString()
	{
		// fragSize is numberOfBlocks shifted left by 10, so 3 blocks print 3072.
		return "FragmentationParameters[m=" + paramM + ", n=" + paramN + ", blockSize=" + blockSize + ", numberOfBlocks="
				+ numberOfBlocks + ", fragSize=" + (numberOfBlocks << 10) + "]";
	}
}
