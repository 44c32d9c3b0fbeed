package sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.security.SymmetricKey;

import java.util.HashSet;

/**
 * One grant per node. It starts with one right and one node, and NodeSharingState.grant adds more
 * and replaces the key.
 */
public final class GrantEntry{
		/**This access owner*/
		final NodeSharingState owner;
		/**
		 * Key pairs the access is granted for
		 */
		HashSet<KeyPair> rights;
		/**
		 * Nodes the access was granted through
		 */
		HashSet<ElementKey> nodes;
		/**
		 * The key of the granted access
		 */
		SymmetricKey notice;
		
		public GrantEntry(final NodeSharingState owner, KeyPair receipientId, ElementKey node,
		 SymmetricKey notice){
			this.owner = owner;
			rights = new HashSet<>();
			rights.add(receipientId);
			nodes = new HashSet<>(2);
			nodes.add(node);
			this.notice = notice;
		}
}
