/*
 * A private, non-folder item backed by a CompanyElement that supplies its name, publish state and
 * digest source. When the element is deleted, its own key is removed from the root group room's
 * pending list. OrphanCleaner makes the same removal for unpublished orphans.
 */
package app.item;

import app.access.ElementEvent;
import app.access.FileName;
import app.access.KeyPair;
import app.access.SharingLevel;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.error.FlaggedException;
import app.node.ClientContext;
import clearance2.GroupRoom;
import game.action.RemovePendingEntryTransaction;
import stream.transfer.ByteArrayDigestSource;

public class ResourceElement extends BaseNode {
    
    public ResourceElement(ClientContext context, KeyPair reference) {
        super(context, reference);
    }
    
    public final boolean isInaccessible() {
        return false;
    }
    
    protected final ByteArrayDigestSource buildActionMap() throws FlaggedException {
        // The action map is the company element's digest source.
        return ((CompanyElement) super.getElement()).getDigestSource();
    }
    
    public final FileName getName() throws FlaggedException {
        return ((CompanyElement) super.getElement()).getFileName();
    }
    
    public final boolean isPublished() throws FlaggedException {
        return ((CompanyElement) super.getElement()).isPublic();
    }
    
    public final boolean isThumbnailStale() throws FlaggedException {
        // Stale whenever the fetched record has any bytes: a length of 1 gives true, and an empty
        // record gives false.
        return ((CompanyElement) super.getElement()).fetchRecord().length > 0;
    }
    
    public final boolean isReadOnly() {
        return false;
    }
    
    /**
     * A fixed status value, with the value for each item class set by that class.
     */
    public final byte getStatusFlags() {
        return 8;
    }
    
    public final SharingLevel getContainer() {
        return SharingLevel.PRIVATE;
    }
    
    public final void onElementEvent(Element element, ElementEvent event, Object payload) {
        // The inherited handling runs first, for every event type.
        super.onElementEvent(element, event, payload);
        
        // When the element is deleted, its entry is removed from the root group room's pending list.
        if (event == ElementEvent.DELETED) {
            // A FlaggedException while getting the room or starting the removal is swallowed and
            // does not reach the event caller.
            try {
                GroupRoom clearanceRegion = context.getRoot().getGroupRoom();
                
                new RemovePendingEntryTransaction(clearanceRegion, reference.getElement()).activate();
            } catch (FlaggedException e) {
            }
        }
    }
    
    public final boolean isFolder() {
        return false;
    }
}
