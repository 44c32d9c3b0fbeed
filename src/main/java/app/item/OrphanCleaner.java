/*
 * Finds pending guests of the root group room that own none of the root's workspaces, and drops
 * the pending entry of each one whose resource element is unpublished.
 * RootContainer.scheduleCleanup runs it on the backend task executor. Before reading any children
 * it waits for their loads, with a limit of 2000.
 */
package app.item;

import app.access.ElementKey;
import app.error.FlaggedException;
import app.wrapper.ItemWrapper;
import game.action.RemovePendingEntryTransaction;
import java.util.HashSet;
import java.util.Set;

final class OrphanCleaner implements Runnable {
	final RootContainer root;
	
	OrphanCleaner(RootContainer root) {
		this.root = root;
	}
	
	public final void run() {
		try {
			root.getChildItemSync(2000);
			
			// A new set, so removing owners below leaves the room's own pending collection
			// untouched.
			Set<ElementKey> orphans = new HashSet<ElementKey>(root.getGuests());
			
			for (ItemWrapper child : root.getChildren()) {
				// Children of type 27 are skipped; every other child is cast to OwnedNode.
				if (!child.getRawLocation().matchesType((byte) 27)) {
					OwnedNode ws = (OwnedNode)child.getOrLoadItem();
					
					ws.getChildItemSync(2000);
					
					ElementKey wsOwner = ws.getSession().getOwner();
					
					if (wsOwner != null) {
						orphans.remove(wsOwner);
					}
				}
			}
			
			for (ElementKey orphan : orphans) {
				try {
					ResourceElement strongbox = (ResourceElement)root.findChild(orphan);
					
					strongbox.getChildItemSync(2000);
					
					// A published resource keeps its pending entry.
					if (!strongbox.isPublished()) {
						new RemovePendingEntryTransaction(root.getGroupRoom(), orphan).activate();
					}
				} catch (FlaggedException e) {
					// A failure for one orphan is printed, and the loop goes on to the next
					// orphan.
					e.printStackTrace();
				}
			}
		} catch (FlaggedException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and ends the run.
			Thread.currentThread().interrupt();
		}
	}
	
}
