/*
 * Supplies a key derived from blocks, and a fresh DigestState for each stream.
 */
package stream.transfer;

import app.block.Block;
import app.security.SymmetricKey;

public interface DigestSource {
	SymmetricKey digest(Block[] blocks);

	DigestState createState();
}
