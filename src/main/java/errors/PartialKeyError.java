/*
 * ConnectionError built from a key pair, with type id 1826.
 */
package errors;

import app.access.KeyPair;

public final class PartialKeyError extends ConnectionError
{
	public PartialKeyError(KeyPair baseKey)
	{
		super(baseKey);
	}

	@Override
	public final short getTypeId()
	{
		return 1826;
	}
}
