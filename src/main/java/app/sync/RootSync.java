/*
 * execute asserts that the element is in its group and commits with the key returned by
 * refreshState. commit rekeys context from that key and updates the children. executeExcept is
 * empty, so this class never runs the base child loop.
 */
package app.sync;

import app.access.ElementKey;
import errors.ElementException;
import app.melvenex.MelveNex;
import app.melvenex.KeyOnlyMeta;
import app.group.GroupElement;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;

// Sync operation for group elements
public class RootSync extends SyncOperation {
	public RootSync(GroupElement element, MelveNex basis) {
		super(element, basis);
	}
	// Commits with the group's refreshed key
	@Override public final void execute(MetaProvider meta) throws ElementException {
		GroupElement element = (GroupElement) node;
		assert element.isInGroup();
		SymmetricKey key = element.refreshState();
		commit(meta, new KeyOnlyMeta(key));
	}

	@Override protected final void executeExcept(MetaProvider meta,
			ElementKey except) {
	}
}
