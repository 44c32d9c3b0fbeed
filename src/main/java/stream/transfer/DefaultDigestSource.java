/*
 * Derives a key from blocks by seeding a Digester with the stored bytes, feeding in each block's
 * digest in array order and truncating the result with truncatedDigest(32).
 */
package stream.transfer;

import app.block.Block;
import app.security.SymmetricKey;
import codec.Digester;

public class DefaultDigestSource implements DigestSource {
	protected byte[] bytes;

	public DefaultDigestSource() {
		this(new byte[0]);
	}

	public DefaultDigestSource(byte[] paramArrayOfByte) {
		bytes = paramArrayOfByte;
	}

	@Override
	public final SymmetricKey digest(Block[] paramVarArgs) {
		Digester localSecureHash = new Digester(bytes);
		try {
			for (Block localBlock : paramVarArgs) {
				localSecureHash.update(localBlock.digest().getValue());
			}
			return SymmetricKey.fromBytes(localSecureHash.truncatedDigest(32));
		} finally {
			// This runs in finally, so the digester is reset even if reading a block's digest
			// throws.
			localSecureHash.reset();
		}
	}

	@Override
	public final DigestState createState() {
		return new DigestState();
	}
}
