package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import app.protocol.CryptoException;
import app.security.SymmetricKey;
import org.junit.Test;

public class EncryptedPayloadTest {

	@Test
	public void payloadOpensWithTheMatchingPrivateKeyOnly() throws CryptoException {
		KeyPair pair = new KeyPair((byte) 3);
		SymmetricKey folderKey = SymmetricKey.createDefault();
		EncryptedPayload payload = new EncryptedPayload(pair.publicKey, folderKey);

		ByteBuffer buffer = ByteBuffer.allocate(2048);
		payload.writeTo(buffer);
		buffer.flip();
		assertEquals(folderKey, EncryptedPayload.decode(buffer).decrypt(pair.privateKey));

		KeyPair next = pair.privateKey.nextKeyPair();
		try {
			payload.decrypt(next.privateKey);
			fail("a private key of another version must be refused");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void privateKeyTravelsEncryptedUnderASymmetricKey() throws CryptoException {
		KeyPair pair = new KeyPair((byte) 1);
		SymmetricKey key = SymmetricKey.createDefault();
		EncryptedPrivateKey sealed = new EncryptedPrivateKey(key, pair.privateKey);

		ByteBuffer buffer = ByteBuffer.allocate(4096);
		sealed.writeTo(buffer);
		buffer.flip();
		assertEquals(pair.privateKey, EncryptedPrivateKey.decode(buffer).decrypt(key));
	}
}
