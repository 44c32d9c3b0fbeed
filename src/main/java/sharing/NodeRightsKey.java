/*
 * Key made of an owner, a node and a key pair; equality and hash use only node and access, so keys
 * differing only by owner count as equal.
 */
package sharing;

import app.access.ElementKey;
import app.access.KeyPair;

public final class NodeRightsKey{
		public ElementKey owner;
		public ElementKey node;
		public KeyPair access;
		
		public NodeRightsKey(ElementKey owner, ElementKey node, KeyPair access){
			this.owner = owner;
			this.node = node;
			this.access = access;
		}

		@Override
		public final boolean equals(Object x0){
			NodeRightsKey k2 = (NodeRightsKey) x0;
			return node.equals(k2.node) && access.equals(k2.access);
		}
		
		@Override
		public final int hashCode(){
			return node.hashCode() ^ access.hashCode();
		}
}
