package clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import errors.ElementException;
import security.clearance.FriendEntry;
import sharing.Propagator;

/**
 * Walks from the folder a friend entry names up through its parent nodes, until the owner's own
 * node (a key of type 11), and hands each node to the propagator with the rights shared and the
 * node's key. A node that can't be loaded ends the walk. The propagator hears of the end in
 * every case.
 */
public class ElementClimber implements ClimbListener {

	private final Propagator owner;
	private final KeyPair rights;
	private final ElementKey root;
	private final FriendEntry receiver;

	public ElementClimber(Propagator owner, KeyPair rights, ElementKey root, FriendEntry receiver) {
		this.owner = owner;
		this.rights = rights;
		this.root = root;
		this.receiver = receiver;
	}

	@Override
	public final void climb(MetaProvider store) {
		try {
			ElementKey node = receiver.getUser();
			while (node != null && node.getTypeCode() != 11) {
				Element element = store.getMeta(new KeyPair(root, node));
				if (element == null) {
					break;
				}
				owner.climbTo(receiver.getUser(), rights, root, node, element.getKey());
				node = element.getNodeKey();
			}
		} catch (ElementException e) {
			// the walk ends where a node can't be loaded
		} finally {
			owner.onClimbFinished(this);
		}
	}

	@Override
	public String toString() {
		return "climb from " + receiver.getUser() + " under " + root;
	}
}
