/*
 * Groups action sources by subject folder. On flush, for every folder with fewer than 100
 * collected keys, it asks the stamp store which pairs are still needed and requests metadata for
 * each one. Each folder gets its own FolderCallback as listener. flush does not clear the map, so
 * a second flush covers the same entries again.
 */
package app.notify;

import app.access.ElementKey;
import app.access.KeyPair;
import app.action.Action;
import app.meta.api.MetaProvider;
import app.stamp.StampStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FolderNotifier {
	private StampStore store;
	MetaProvider notifier;
	private HashMap<ElementKey, ArrayList<ElementKey>> children;

	public FolderNotifier(StampStore store, MetaProvider notifier) {
		this.store = store;
		this.notifier = notifier;
		children = new HashMap<ElementKey, ArrayList<ElementKey>>();
	}

	public final void add(Action action) {
		ArrayList<ElementKey> list = children.get(action.getSubject());
		if (list == null) {
			list = new ArrayList<ElementKey>();
			children.put(action.getSubject(), list);
		}

		list.add(action.getSource());
	}

	public final void flush() {
		for (Map.Entry<ElementKey, ArrayList<ElementKey>> entry : children
				.entrySet()) {
			// Folders with 100 or more collected keys are skipped entirely.
			if (entry.getValue().size() < 100) {
				ElementKey folder = entry.getKey();
				List<ElementKey> keys = entry.getValue();

				ArrayList<KeyPair> needed = new ArrayList<KeyPair>();
				store.filterNeeded(folder, keys, null, needed);

				FolderCallback listener = new FolderCallback(this, folder);
				for (KeyPair key : needed) {
					notifier.requestMetaWithCallback(null, key, listener);
				}

			}
		}
	}

}
