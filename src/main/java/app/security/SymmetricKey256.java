/*
 * A PasswordKey with a 32-byte length and type id 3; because getKeyLength is overridden, every
 * inherited constructor reads, generates or folds 32 bytes.
 */
package app.security;

import com.lanladex.common.security.provider.CryptoUtils;

import java.nio.ByteBuffer;

public final class SymmetricKey256 extends PasswordKey {

	public SymmetricKey256() {
		super();
	}

	protected SymmetricKey256(ByteBuffer buffer) {
		super(buffer);
	}

	protected SymmetricKey256(ByteBuffer buffer, byte version) {
		super(buffer, version);
	}

	protected SymmetricKey256(byte[] keyBytes) {
		super(keyBytes);
	}

	public SymmetricKey256(String username, String password) {
		super(CryptoUtils.deriveKey(username, password, 32));
	}

	@Override
	public final byte getTypeId() {
		return 3;
	}

	@Override
	public final int getKeyLength() {
		return 32;
	}
}
