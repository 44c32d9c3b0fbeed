/*
 * Per-node sharing state with two maps: clearance slots keyed by receiver, and grants keyed by
 * resource. PropagationTask fills slots through replaceSlot and grants through grant as its
 * climbers report. unshare later drops a receiver's slots together with the matching rights in
 * grants reached through that receiver. Every map access locks on the instance.
 */
package sharing;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.crypto.PrivateKey;
import app.security.SymmetricKey;
import collections.CacheMap;
import events2.EventManager;
import security.clearance.FriendEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class NodeSharingState {
	
	private final Map<ElementKey, ClearanceSlots> entries = new CacheMap<>();
	private final Map<ElementKey, GrantEntry> grants = new CacheMap<>();
	private EventManager eventBus;
	
	public NodeSharingState(EventManager eventBus){
		this.eventBus = eventBus;
	}
	
	public synchronized final ClearanceSlots getSlots(ElementKey resource){
		return entries.get(resource);
	}
	
	/**
	 * Returns true if the passed resource has a record holding an exact entry
	 */
	public synchronized final boolean isExact(ElementKey resource){
		ClearanceSlots record = entries.get(resource);
		return record != null && record.isExact();
	}
	
	public synchronized final PrivateKey getStatus(ElementKey resource){
		ClearanceSlots record = entries.get(resource);
		return record == null ? null : record.getStatus();
	}

	public synchronized final SymmetricKey getGrantKey(ElementKey node){
		GrantEntry access = grants.get(node);
		return access == null ? null : access.notice;
	}
	
	public final void unshare(ElementKey resource, FriendEntry slot, KeyPair rights){
		final ArrayList<KeyPair> modified = new ArrayList<>();
		synchronized (this){
			// Slots are keyed by the receiver's user, not by the resource argument, and grants are
			// only touched when that receiver had slots.
			if (entries.remove(slot.getUser()) != null){
				final Iterator<Map.Entry<ElementKey,GrantEntry>> i = grants.entrySet().iterator();
				while(i.hasNext()){
					final Map.Entry<ElementKey,GrantEntry> entry = i.next();
					// A grant loses the pair only if it was reached through this receiver; an
					// emptied grant is removed, and each changed grant is reported as a pair of
					// resource and grant key.
					if (entry.getValue().nodes.contains(slot.getUser()) && entry.getValue().rights.remove(rights)){
						if (entry.getValue().rights.isEmpty()) i.remove();
						
						modified.add(new KeyPair(resource, entry.getKey()));
					}
				}
			}
		}
		
		// Events are published after the lock is released, so listeners run without holding this
		// state.
		for (KeyPair tab: modified)
			if (eventBus != null){
				eventBus.publishById(tab, ElementEvent.SHARING_STATUS);
			}					
	}
	
	public final synchronized boolean hasSlots(ElementKey resource){
		return entries.containsKey(resource);
	}
	
	public synchronized final boolean isTracked(ElementKey node){
		return grants.containsKey(node) || entries.containsKey(node);
	}
	
	/**
	 * Replaces the slots of the node with ones built from the given entry and merges the previous slots into them
	 * @return the previous entry displaced by the merge, if any
	 */
	public final synchronized FriendEntry replaceSlot(ElementKey node, FriendEntry slot){
		// The new entry takes its slot, and merge fills the empty ones from the old record,
		// returning the old entry of a slot both hold. E.g. old child X plus new child C keeps C
		// and returns X; old child X plus new exact E keeps both and returns null.
		final ClearanceSlots newSlot = new ClearanceSlots(this, slot);
		ClearanceSlots record = entries.put(node, newSlot);
		FriendEntry entry = record == null ? null : newSlot.merge(record);
		return entry;
	}
	
	public final synchronized GrantEntry getGrant(ElementKey node){
		return grants.get(node);
	}
	
	public final synchronized boolean grant(ElementKey resource, KeyPair reciprocalId, ElementKey node, SymmetricKey notice){
		GrantEntry access = grants.get(resource);
		boolean added = false;
		// The first grant for a resource creates the entry and returns true; later grants add the
		// pair and node, replace the key and return false.
		if (access == null){
			grants.put(resource, new GrantEntry(this, reciprocalId, node, notice));
			added = true;
		} else
			synchronized (access.rights){
				access.rights.add(reciprocalId);
				access.nodes.add(node);
				access.notice = notice;
			}
		return added;
	}
}
