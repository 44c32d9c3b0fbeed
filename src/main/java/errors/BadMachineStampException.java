/*
 * Carries two ints in a message with type id 1812. readCustomData and writeCustomData handle them
 * in the same order, first then second, so a written pair reads back unchanged.
 */
package errors;

import java.nio.ByteBuffer;

public final class BadMachineStampException extends MessageBase
{
	private int first, second;

	public BadMachineStampException(ByteBuffer buffer)
	{
		super(buffer);
	}

	public final int getFirst()
	{
		return first;
	}

	public final int getSecond()
	{
		return second;
	}

	@Override
	protected final void readCustomData(ByteBuffer buffer, int version)
	{
		first = buffer.getInt();
		second = buffer.getInt();
	}

	@Override
	protected final void writeCustomData(ByteBuffer buffer)
	{
		buffer.putInt(first);
		buffer.putInt(second);
	}

	@Override
	public final short getTypeId()
	{
		return 1812;
	}
}
