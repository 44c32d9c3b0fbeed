/*
 * Element exception that also keeps a committed flag and sends it after the base data as one byte,
 * 1 for true and 0 for false. The flag starts false. Only the constructor taking an exception and
 * an encrypted folder sets it at creation, and reading a buffer overwrites it.
 */
package errors;

import lombok.SneakyThrows;

import app.access.KeyPair;

import app.entity.Element;

import app.entity2.EncryptedFolder;

import java.nio.ByteBuffer;

public class ConnectionError extends ElementException
{
	public boolean committed = false;

	public ConnectionError(KeyPair key)
	{
		super(key);
	}

	public ConnectionError(Element item)
	{
		super(item);
	}

	public ConnectionError(Element item, Exception e)
	{
		super(item, e);
	}

	@SneakyThrows(ConnectionError.class)
	public ConnectionError(Exception e, EncryptedFolder s)
	{
		super(s, e);
		// Committed is true if the folder's storage reports a key id, or if the wrapped cause is
		// itself a committed ConnectionError, so the flag survives nested wrapping; SneakyThrows
		// lets a ConnectionError from getStorageStrict escape undeclared.
		this.committed = s.getStorageStrict().hasKeyId() || (e instanceof ConnectionError && ((ConnectionError)e).committed);
	}

	public ConnectionError(String msg, Element alias)
	{
		super(msg, alias);
	}

	public ConnectionError(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public short getTypeId()
	{
		return 1823;
	}

	@Override
	protected final void readCustomData(ByteBuffer buffer, int version)
	{
		super.readCustomData(buffer, version);
		this.committed = (buffer.get() == 1);
	}

	@Override
	protected final void writeCustomData(ByteBuffer buffer)
	{
		super.writeCustomData(buffer);
		buffer.put((byte)(committed ? 1 : 0));
	}
}
