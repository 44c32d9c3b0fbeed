package app.stamp;

import app.access.ElementKey;
import app.access.KeyPair;
import app.cache5.DiskCache;
import app.solrira.SafeCache;
import errors.ElementDeletedException;
import maps.OffsetMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.messages.ErrorReportHandler;
import protocol.messages.MessageVisitor;

import java.util.ArrayList;

/**
 * Per-owner stamps held in memory and persisted in a disk cache. An element stamp of
 * Integer.MAX_VALUE marks a deleted element.
 */
public class StampIndex {

	private static final Logger LOG = LoggerFactory.getLogger(StampIndex.class);

	private final SafeCache<ElementKey, OwnerStamps> stampCache;
	private final OffsetMap<OwnerStamps> owners;

	private StampListener listener;

	public StampIndex(StampListener listener, DiskCache<ElementKey, OwnerStamps> stampCache) {
		this.stampCache = new SafeCache<ElementKey, OwnerStamps>(stampCache);
		owners = new OffsetMap<OwnerStamps>();
		this.listener = listener;
	}


	/**
	 * A negative stamp leaves the owner's max stamp unchanged. Listeners for deleted elements are
	 * called only after the lock is released.
	 */
	public final void merge(final ElementKey owner, final ElementStamp[] elemStamps, int stamp) {
		ArrayList<ElementKey> deleted = null;
		synchronized (this) {
			OwnerStamps eStamp = ownerStamps(owner);
			// note: elemStamps may be null
			boolean dirty = false;
			if (elemStamps != null) {
				for (ElementStamp elemStamp : elemStamps) {
					if (elemStamp.stamp == Integer.MAX_VALUE) {
						if (deleted == null) deleted = new ArrayList<ElementKey>();
						deleted.add(elemStamp.element);
						// the entry stays in the index; its stamp marks the deletion
					}
					int oldStamp = eStamp.setStamp(elemStamp.element, elemStamp.stamp); 
					// A lower stamp still overwrites the existing one; the inversion is only
					// logged.
					if (oldStamp > elemStamp.stamp) {
						LOG.warn("Stamp inversion, owner " + owner + ", elem: " + elemStamp.element + ", existing stamp: " + oldStamp + ", new stamp: " + elemStamp.stamp);
					}
					dirty |= oldStamp != elemStamp.stamp;
				}
			}
			if (stamp >= 0) {
				dirty |= eStamp.raiseMaxStamp(stamp);
			}
			// The disk cache is written only when a stamp or the max actually changed.
			if (dirty) {
				stampCache.put(owner, eStamp);
			}
		}
		if (deleted != null) {
			for (ElementKey o : deleted) {
				notifyListener(new KeyPair(owner, o));
			}
		}
	}

	/**
	 * Changes only the in-memory copy; the disk cache gets it with the owner's next dirty merge.
	 */
	public final synchronized void setStamp(KeyPair pair, int stamp) {
		OwnerStamps s = ownerStamps(pair.getOwner());
		s.setStamp(pair.getElement(), stamp);
	}

	/**
	 * Get the stamps belonging to the given owner, loading them from the cache or creating them if not held in memory.
	 * 
	 * @param owner
	 *            the owner
	 * @return the owner's stamps
	 */
	private OwnerStamps ownerStamps(ElementKey owner) {
		// Once loaded or created, an owner stays in owners; nothing in this class removes it.
		long n = owner.toSortKey();
		OwnerStamps stamps = owners.get(n);
		if (stamps == null) {
			stamps = stampCache.get(owner);
			if (stamps == null) {
				stamps = new OwnerStamps(owner);
			}
			owners.put(n, stamps);
		}
		return stamps;
	}

	/**
	 * Get the stamp for a given link target.
	 * 
	 * @return the version stamp
	 * @throws ElementDeletedException if the element is marked as deleted
	 */
	public synchronized final int getStamp(KeyPair link) throws ElementDeletedException {
		OwnerStamps ownerStamps = ownerStamps(link.getOwner());
		int i = ownerStamps.getStamp(link.getElement());
		// The deletion marker is never returned as a stamp.
		if (i == Integer.MAX_VALUE) throw new ElementDeletedException(link);
		return i;
	}

	@Override
	public String toString() {
		return "Stampindex\n";
	}

	/**
	 * The in-memory stamps stay loaded; only the persisted copy is removed.
	 */
	public final synchronized void evict(ElementKey owner) {
		// Notify handle of change
		notifyListener(new KeyPair(owner));
		// Drop the persisted stamps of the owner
		ownerStamps(owner);
		stampCache.remove(owner);
	}

	public final void notifyListener(KeyPair link) {
		if (listener != null) listener.onStampChanged(link);
	}

	public final synchronized int getMaxStamp(ElementKey owner) {
		OwnerStamps ownerStamps = ownerStamps(owner);
		return ownerStamps.getMaxStamp();
	}


	/**
	 * A max stamp of 0 means nothing is known for this owner. Only a time sync is requested then,
	 * and it is answered with no element stamps.
	 */
	public final void fetch(final MessageVisitor v, final ErrorReportHandler r, final ElementKey memberKey) {
		int maxStamp = getMaxStamp(memberKey);
		if (maxStamp == 0) {
			v.visitTimeSync(new FetchCallback(this, r, memberKey), memberKey);
		} else {
			v.visitErrorReport(r, memberKey, maxStamp);
		}
	}

	/**
	 * Closes the disk cache; the in-memory owners are kept.
	 */
	public final void clear() {
		stampCache.close();
	}
}
