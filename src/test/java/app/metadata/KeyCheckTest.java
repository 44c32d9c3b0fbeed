package app.metadata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.security.SymmetricKey;

import java.nio.ByteBuffer;

import org.junit.Test;

public class KeyCheckTest
	{
	@Test
	public void checkWrittenAndReadBackVerifiesOnlyItsOwnKey()
		{
		final SymmetricKey key = SymmetricKey.createDefault();
		final ByteBuffer buffer = ByteBuffer.allocate(512);
		new KeyCheck(key).toBytes(buffer);
		buffer.flip();

		final KeyCheck read = new KeyCheck();
		read.readFrom(buffer);

		assertTrue(read.verify(key));
		assertFalse(read.verify(SymmetricKey.createDefault()));
		}
	}
