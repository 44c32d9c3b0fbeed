package app.stamp;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.cache5.DiskCache;
import app.entity.SessionDispatcher;
import app.solrira.FileException;
import cache.CorruptionLogger;
import cache.MaintenanceTask;
import cache.NodeSerializer;
import errors.ElementDeletedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import protocol.messages.MessageVisitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The {@link StampStore} handles element stamps, page stamps and stamp listeners.
 * <p>
 * In addition to storing recent stamps, the StampStore fetches owner stamps from the server.
 */
public class StampStore implements SessionDispatcher {

	static final Logger LOG = LoggerFactory.getLogger(StampStore.class);

	StampSink syncListener;

	final StampIndex index;
	final RecentFetches recent;

	/**
	 * Sends the stamp requests.
	 */
	private final MessageVisitor visitor;

	/**
	 * Runs the response callbacks.
	 */
	TaskExecutor executor;

	/**
	 * Creates a new stamp store with the given listener.
	 * 
	 * @param listener
	 *            listener for stamp changes, or <code>null</code>
	 */
	public StampStore(TaskExecutor executor, StampListener listener, MessageVisitor visitor, File file) throws InterruptedException, FileException {
		// Owner stamps are persisted under the name StampIndexB.
		DiskCache<ElementKey, OwnerStamps> stampCache = new DiskCache<ElementKey, OwnerStamps>(new CorruptionLogger(), file, "StampIndexB", new NodeSerializer(), new OwnerStampsSerializer());
		MaintenanceTask.schedule(executor, stampCache);
		index = new StampIndex(listener, stampCache);
		recent = new RecentFetches();
		this.visitor = visitor;
		this.executor = executor;
		// 3 * 60 * 1000 = 180000 ms. This is both the recent-fetch window and the lifetime of
		// expiry cache entries.
		expiryMillis = 3 * 60 * 1000;
		expiry = new ExpiryCache(expiryMillis);
		pending = new HashMap<ElementKey, ArrayList<StampCallback>>();
	}

	@Override
	public final int getStamp(ElementKey owner) {
		return index.getMaxStamp(owner);
	}

	public final void put(ElementKey owner, ElementStamp... elementStamp) {
		// A null array is ignored, and the sync listener is not told.
		if (elementStamp == null) return;
		if (recent.wasFetched(owner)) {
			// owners fetched before get the stamps merged into the index, others only drop the cached expiry of the elements
			index.merge(owner, elementStamp, 0);
		} else {
			for (ElementStamp s : elementStamp) {
				expiry.forget(s.element);
			}
		}
		if (syncListener != null) {
			for (ElementStamp s : elementStamp) {
				syncListener.onStampStored(new KeyPair(owner, s.element));
			}
		}
	}

	@Override
	public String toString() {
		return "StampStore:\n" + recent + "\n" + index;
	}

	public final int checkStamp(KeyPair pair) throws ElementDeletedException {
		expiry.checkNotRejected(pair);
		ElementKey element = pair.getElement();
		// P-type elements always report stamp 1 without consulting the index; rejected links throw
		// first.
		return element.isTypeP() ? 1 : index.getStamp(pair);
	}

	@Override
	public final void fetch(ElementKey owner, StampCallback callback) {
		fetch(owner, expiryMillis, callback);
	}
	
	/**
	 * An owner fetched within allowedAge is answered from the index right away. Otherwise only the
	 * first caller sends a request, and later callbacks wait in pending.
	 */
	private void fetch(ElementKey owner, long allowedAge, StampCallback callback) {
		if (recent.isRecent(owner, allowedAge)) {
			if (callback != null) callback.onStamp(index.getMaxStamp(owner));
		} else {
			if (addPending(owner, callback)) {
				index.fetch(visitor, new ResponseHandler(this, owner), owner);
			}
		}
	}

	final HashMap<ElementKey, ArrayList<StampCallback>> pending;

	/**
	 * Returns true only for the first caller. A null callback still creates the list, so the
	 * request is sent.
	 */
	private boolean addPending(ElementKey owner, StampCallback callback) {
		boolean first;
		synchronized (pending) {
			ArrayList<StampCallback> l = pending.get(owner);
			if (l == null) {
				first = true;
				l = new ArrayList<StampCallback>();
				pending.put(owner, l);
				if (callback != null) l.add(callback);
			} else {
				first = false;
				if (callback != null) l.add(callback);
			}
		}
		return first;
	}

	final private int expiryMillis;

	private final ExpiryCache expiry;

	public final void setSyncListener(StampSink listener) {
		syncListener = listener;
	}

	/**
	 * Updates the stamp index with the given stamp.
	 */
	public final void update(KeyPair link, int stamp) {
		// P-type elements and a stamp of -1 are ignored.
		if (link.getElement().isTypeP() || stamp == -1) return;
		// Owners fetched at least once keep element stamps in the index. For other owners only the
		// link's expiry is recorded.
		if (recent.wasFetched(link.getOwner())) {
			index.setStamp(link, stamp);
		} else {
			expiry.record(link);
		}
	}

	/**
	 * Should only be called in case of existing local copies. If it concludes we are up to date, then the caller can evict the element copy and set the link to evicted. Otherwise we have to refetch the element.
	 * 
	 * @param storeStamp the stamp the index holds for the link
	 * @param cachedVersion version of the local copy
	 * @return true when the local copy is current
	 */
	public final boolean isCopyCurrent(KeyPair link, int storeStamp, int cachedVersion) {
		if (link.getElement().isTypeP()) return true; // type P: the cached copy always counts as current
		
		if (recent.isRecent(link.getOwner(), expiryMillis)) {
			// Within the recent window, the copy is not current when its version is below the
			// stored stamp or there is no stored stamp.
			if (cachedVersion < storeStamp || storeStamp == 0) {
				return false;
			} else {
				return true;
			}
		}
		
		// owners fetched before but no longer recent are fetched again
		if (recent.wasFetched(link.getOwner())) {
			// The refresh runs without a callback; the answer below still comes from the expiry
			// cache.
			fetch(link.getOwner(), expiryMillis, null);
		}
		
		return expiry.isFresh(link);
	}

	/**
	 * Marking the element rejected makes later checkStamp calls throw.
	 */
	public final void remove(KeyPair link) {
		index.notifyListener(link);
		expiry.markRejected(link.getElement());
		if (syncListener != null) {
			syncListener.onStampStored(link);
		}
	}

	public final void fetchIfCached(KeyPair link, StampCallback callback) {
		// A 10-second window applies to owners fetched before. Other owners get 0 immediately;
		// isExpired also drops an expired entry.
		if (recent.wasFetched(link.getOwner())) {
			fetch(link.getOwner(), 10*1000, callback);
		} else {
			expiry.isExpired(link.getElement(), 10*1000);
			callback.onStamp(0);
		}
	}

	@Override
	public final void filterNeeded(ElementKey self, Collection<ElementKey> memberKeys, Link[] children, List<KeyPair> needed) {
		if (self != null) {
			if (recent.wasFetched(self)) {
				fetch(self, 1000, null);
			} else {
				if (memberKeys != null) {
					for (ElementKey k : memberKeys) {
						if (expiry.isExpired(k, 1000) && needed != null) {
							needed.add(new KeyPair(self, k));
						}
					}
				}
			}
		}
		if (children != null) {
			List<ElementKey> done = new ArrayList<ElementKey>();
			if (self != null) done.add(self);
			for (int i = 0; i < children.length; i++) {
				Link child = children[i];
				ElementKey fk = child.getKey();
				// done keeps one call from fetching the same owner twice.
				if (done.contains(fk)) continue;
				if (recent.wasFetched(fk)) {
					fetch(fk, 1000, null);
					done.add(fk);
				} else {
					if (expiry.isExpired(child.getIdentityKey(), 1000)) {
						needed.add(child.getKeyPair());
					}
				}
			}
		}
	}

	public final void clear() {
		index.clear();
	}
}
