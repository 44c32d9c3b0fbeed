package standin.storage;

import app.access.ElementKey;
import app.access.KeyPair;
import app.locks.LockEntry;
import app.transaction.Footprint;
import errors.ElementDeletedException;
import errors.ElementNeverExistedException;
import rpc.errors.RemoteException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the storage stand-in keeps in memory: the name index, and the elements that commits carry,
 * each under its key with its owner and version, and a change stamp per owner. Kinds of other
 * groups add their own maps here.
 */
public final class Store {

	/** An element as a client committed it: its bytes, as they went over the wire. */
	public static final class Entry {
		public final ElementKey owner;
		public final byte[] data;
		public final int version;

		Entry(ElementKey owner, byte[] data, int version) {
			this.owner = owner;
			this.data = data;
			this.version = version;
		}
	}

	/** Account name (lower case) to its two keys: the room's and the user's. */
	public final Map<String, ElementKey[]> names = new ConcurrentHashMap<>();

	public final Map<ElementKey, Entry> elements = new ConcurrentHashMap<>();

	public final Set<ElementKey> deleted = ConcurrentHashMap.newKeySet();

	/** Per owner, how many commits changed its elements. */
	public final Map<ElementKey, Integer> stamps = new ConcurrentHashMap<>();

	/** Per owner, each element that a commit changed or deleted, with the owner's count then. */
	private final Map<ElementKey, Map<ElementKey, Integer>> changes = new ConcurrentHashMap<>();

	/** The stored element of the pair; one never stored, or deleted, is the error the app reads. */
	public Entry get(KeyPair pair) throws RemoteException {
		Entry entry = elements.get(pair.getElement());
		if (entry == null) {
			throw deleted.contains(pair.getElement()) ? new ElementDeletedException(pair)
					: new ElementNeverExistedException(pair);
		}
		return entry;
	}

	/** The owner's changed elements, each with the count at its last change. */
	public Map<ElementKey, Integer> changes(ElementKey owner) {
		return changes.computeIfAbsent(owner, o -> new ConcurrentHashMap<>());
	}

	/** Stores what a commit creates, changes and deletes, and stamps its owner. */
	public synchronized void commit(Footprint footprint) {
		ElementKey owner = footprint.getRoot();
		ElementKey[] created = footprint.getCreatedIds();
		for (int i = 0; i < created.length; i++) {
			elements.put(created[i], new Entry(owner, footprint.getCreatedData()[i], 1));
			deleted.remove(created[i]);
		}
		LockEntry[] targets = footprint.getTargetIds();
		for (int i = 0; i < targets.length; i++) {
			// A target's lock entry carries the element's new version as its offset.
			elements.put(targets[i].key, new Entry(owner, footprint.getTargetData()[i], targets[i].offset));
		}
		for (ElementKey gone : footprint.getDeletedIds()) {
			elements.remove(gone);
			deleted.add(gone);
		}
		int stamp = stamps.merge(owner, 1, Integer::sum);
		Map<ElementKey, Integer> changed = changes(owner);
		for (ElementKey key : created) {
			changed.put(key, stamp);
		}
		for (LockEntry target : targets) {
			changed.put(target.key, stamp);
		}
		for (ElementKey gone : footprint.getDeletedIds()) {
			changed.put(gone, stamp);
		}
	}
}
