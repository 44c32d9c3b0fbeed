/*
 * The child step does nothing, so SyncOperation.execute only loads the node's meta and, for
 * folders that are not owned, the owner. commit always throws.
 */
package app.sync;

import app.access.ElementKey;
import app.entity2.EncryptedFolder;
import app.melvenex.MelveNex;
import app.melvenex.MetaBase;
import app.meta.api.MetaProvider;
import protocol.SilentRuntimeException;

public final class LeafSync extends SyncOperation {
	public LeafSync(EncryptedFolder element, MelveNex basis) {
		super(element, basis);
	}
	@Override protected final void executeExcept(MetaProvider meta,
			ElementKey except) {
	}
	@Override public final void commit(MetaProvider meta, MetaBase oldContext) {
		throw new SilentRuntimeException();
	}
}
