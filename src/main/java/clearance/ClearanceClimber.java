package clearance;

import app.access.KeyPair;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.codec2.IndexPair;
import security.clearance.FriendEntry;
import sharing.Propagator;

/**
 * The walk for a folder that a group's clearance list opens: it starts at the list's folder, and
 * the rights it shares are those of the member link through which the entry reaches the user.
 */
public final class ClearanceClimber extends ElementClimber {

	public ClearanceClimber(Propagator owner, IndexPair<ClearanceEntry, KeyedChild> access, ClearanceList list) {
		super(owner, new KeyPair(list.getUser(), access.second.getOwner()), list.getUser(),
				new FriendEntry(list.getFolder()));
	}
}
