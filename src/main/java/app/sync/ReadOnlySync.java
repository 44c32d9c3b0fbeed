/*
 * Syncs a Playlist whose context must be a SharedMeta. It skips child syncing and commits with the
 * key cached by that SharedMeta's last unlock, wrapped in a KeyOnlyMeta.
 */
package app.sync;

import app.access.ElementKey;
import app.entity2.Playlist;
import errors.ElementException;
import app.melvenex.MelveNex;
import app.melvenex.KeyOnlyMeta;
import app.melvenex.SharedMeta;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import protocol.SilentRuntimeException;

public final class ReadOnlySync extends SyncOperation {
	public ReadOnlySync(Playlist element, MelveNex basis) {
		super(element, basis);
	}
	@Override public final void execute(MetaProvider meta) throws ElementException {
		SharedMeta shared = (SharedMeta) context;
		// Null if the SharedMeta was never unlocked.
		SymmetricKey key = shared.getCachedKey();
		commit(meta, new KeyOnlyMeta(key));
	}

	@Override protected final void executeExcept(MetaProvider meta, ElementKey except) {
		throw new SilentRuntimeException();
	}
}
