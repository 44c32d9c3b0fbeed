/*
 * Hands out one StampedIndex per element key for a session. Each index is built on first request
 * and held only through a soft reference, so the garbage collector may drop it and the next
 * request then builds a new one. Every access to the map is synchronized on the map itself. The
 * constructor reuses the room's index id or, when the room has none, generates one and stores it
 * through a rename transaction. After close() aborts every index that is still reachable, getIndex
 * refuses further requests.
 */
package search;

import lombok.SneakyThrows;
import app.fault.FacadeBaseException;
import app.access.ElementKey;
import app.AppContext;
import clearance2.GroupRoom;
import app.codec2.BufferFormatException;
import app.entity.SessionView;
import app.index.StampedIndex;
import search.index.IndexScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import transaction.RenameTransaction;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IndexCache {
	private static final Logger log = LoggerFactory.getLogger(IndexCache.class);
	private final AppContext directory;
	private final SessionView context;
	private String indexId;

	private final Map<ElementKey, SoftReference<StampedIndex>> indexes;

	/**
	 * Volatile so that getIndex on other threads sees close() without taking the lock.
	 */
	volatile boolean closed;

	@SneakyThrows(FacadeBaseException.class)
	public IndexCache(AppContext directory, SessionView context) {
		this.directory = directory;
		this.context = context;
		GroupRoom room = context.getRoom();
		String indexId = room.getIndexId();
		if (indexId == null) {
			// Two random UUIDs joined together give a 72-character id.
			this.indexId = (UUID.randomUUID().toString() + UUID.randomUUID()
					.toString());
			new RenameTransaction(room, this.indexId).execute();
		} else {
			this.indexId = indexId;
		}

		this.indexes = new HashMap<ElementKey, SoftReference<StampedIndex>>();

		this.closed = false;
	}

	public final void close() {
		this.closed = true;
		log.trace("Index cache closed");

		synchronized (this.indexes) {
			for (SoftReference<StampedIndex> p : this.indexes.values()) {
				StampedIndex index = p.get();
				if (index != null) {
					index.abort();
				}
			}
		}
	}

	public final StampedIndex getIndex(ElementKey location, IndexScope scope)
			throws BufferFormatException {
		if (this.closed) {
			throw new IllegalStateException();
		}

		synchronized (this.indexes) {
			StampedIndex index = null;
			SoftReference<StampedIndex> indexSoftRef = this.indexes
					.get(location);
			// The assignment inside the condition reads the soft reference only when an entry
			// exists, and a cleared reference counts as a miss.
			if ((indexSoftRef == null) || ((index = indexSoftRef.get()) == null)) {
				index = new StampedIndex(this.context, location, scope,
						this.directory, this.indexId);
				this.indexes.put(location, new SoftReference<StampedIndex>(
						index));
			}
			return index;
		}
	}

	public final void evict(ElementKey... locations) {
		synchronized (this.indexes) {
			// Drops the entries without aborting their indexes; keys that are not present are
			// ignored.
			this.indexes.keySet().removeAll(Arrays.asList(locations));
		}
	}
}
