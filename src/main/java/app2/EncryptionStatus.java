/*
 * Status item whose text tells whether SHA-256 digests and AES run natively or in Java, and
 * whether native loading was attempted.
 */
package app2;

import info.TitledItem;
import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.common.security.provider.Digest;
import com.lanladex.common.security.provider.NativeEncryptionLib;
import com.lanladex.common.security.provider.NativeSHA256Digest;

public final class EncryptionStatus extends TitledItem {
	public EncryptionStatus() {
		super("Encryption status");
	}
	@Override
	public final String getText() {
		boolean nativeImpl = false;
		boolean nativeVerify = false;
		// Any throwable here leaves every flag not yet set at false, and such flags are reported
		// as "java".
		try {
			Digest digest = CryptoUtils.createSha256Digest();
			nativeVerify = digest instanceof NativeSHA256Digest;
			digest.dispose();
			nativeImpl = NativeEncryptionLib.supportsAES();
		} catch (Throwable e) {
		}
		return "Encryption: " + (nativeImpl ? "native" : "java") + ", verification: " + (nativeVerify ? "native" : "java") + ", tried loading native: " + CryptoUtils.nativeEnabled;
	}
}
