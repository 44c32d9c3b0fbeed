package app.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.protocol.CryptoException;
import org.junit.Test;

public class SymmetricKeyTest {

	@Test
	public void encryptsAndDecryptsWithAndWithoutChainVersion() {
		SymmetricKey key = SymmetricKey.createDefault();
		byte[] plain = "a folder's metadata".getBytes(StandardCharsets.UTF_8);

		ByteBuffer sealed = key.encrypt(ByteBuffer.wrap(plain));
		assertEquals(32, sealed.remaining());
		byte[] back = new byte[plain.length];
		key.decrypt(sealed).get(back);
		assertArrayEquals(plain, back);

		ByteBuffer chained = key.encrypt(ByteBuffer.wrap(plain), 5, 9);
		key.decrypt(chained, 5, 9).get(back);
		assertArrayEquals(plain, back);
	}

	@Test
	public void keysFromCredentialsAreStableAndCaseBlindInTheUserName() {
		assertEquals(new SymmetricKey("Alice", "pw"), new SymmetricKey("alice", "pw"));
		assertNotEquals(new SymmetricKey("alice", "pw"), new SymmetricKey("alice", "pW"));
		assertEquals(new PasswordKey("secret"), new PasswordKey("secret"));
		assertNotEquals(new PasswordKey("secret"), new PasswordKey("other"));
	}

	@Test
	public void wrappedKeyOpensOnlyWithItsWrappingKeyVersion() throws CryptoException {
		SymmetricKey from = SymmetricKey.createDefault();
		SymmetricKey to = SymmetricKey.createDefault();
		WrappedKey wrapped = new WrappedKey(from, to);

		ByteBuffer buffer = ByteBuffer.allocate(128);
		wrapped.serialize(buffer);
		buffer.flip();
		assertEquals(to, WrappedKey.deserialize(buffer).unwrap(from));

		try {
			wrapped.unwrap(from.rotate());
			fail("a key of another version must not unwrap");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void keysetNameTravelsEncryptedUnderTheRootKey() {
		SymmetricKey root = SymmetricKey.createDefault();
		KeysetName keyset = new KeysetName();
		ByteBuffer buffer = ByteBuffer.allocate(256);
		new EncryptedKeyset(root, keyset).serialize(buffer);
		buffer.flip();

		KeysetName back = EncryptedKeyset.deserialize(buffer).decryptKeyset(root);
		assertEquals(keyset, back);
		assertEquals(keyset.getKey(), back.getKey());
		assertEquals(0, buffer.remaining());
	}
}
