/*
 * Element exception that carries an extra ElementKey after the base data, written and read in the
 * same order. getDefaultKey returns the same key as getKey, and the type id is 1822.
 */
package errors;

import app.access.ElementKey;

import java.nio.ByteBuffer;

public final class ElementKeyError extends ElementException
{
	private ElementKey key;

	public ElementKeyError(ByteBuffer buffer)
	{
		super(buffer);
	}

	public final ElementKey getKey()
	{
		return key;
	}

	@Override
	public final short getTypeId()
	{
		return 1822;
	}

	@Override
	protected final void readCustomData(ByteBuffer buffer, int version)
	{
		super.readCustomData(buffer, version);
		this.key = ElementKey.read(buffer);
	}

	@Override
	protected final void writeCustomData(ByteBuffer buffer)
	{
		super.writeCustomData(buffer);
		key.write(buffer);
	}

	public final ElementKey getDefaultKey()
	{
		return getKey();
	}
}
