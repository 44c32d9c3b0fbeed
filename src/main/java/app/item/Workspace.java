/*
 * A workspace item under the root, backed by a SecureElement. Its name is the element's root login
 * name, optionally prefixed by a scope text. It finds its owner GroupItem among children of type
 * 16. isOwnedBy first tries the inherited check, then decides by whether the candidate is hidden,
 * shared or neither.
 */
package app.item;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.access.LoginName;
import app.access.TextRecord;
import app.entity2.SecureElement;
import app.error.FlaggedException;
import app.node.ClientContext;
import app.security.KeysetName;
import app.status.ExceptionMapper;
import errors.ElementException;
import errors.ElementNoAccessException;
import security.clearance.FriendCategory;
import security.clearance.ProxyRecord;
import group.Identifiable;
import java.util.Collection;
import lombok.SneakyThrows;

public final class Workspace extends BaseNode {
	
	public Workspace(ClientContext factory, KeyPair reference) {
		super(factory, reference);
	}
	
	@Override
	public final ParentItem getParentItem() {
		return context.getRoot();
	}
	
	public @Override
	final FileName getName() throws FlaggedException {
		// The name is the node type, the element's root login name.
		return getNodeType();
	}
	
	public final LoginName getNodeType() throws FlaggedException {
		return ((SecureElement)super.getElement()).getRoot();
	}
	
	public final TextRecord getScope() throws FlaggedException {
		return ((SecureElement)super.getElement()).getScope();
	}
	
	public final KeysetName getKey() {
		return null;
	}
	
	public final String getNameText(boolean full) throws FlaggedException {
		final TextRecord record = getScope();
		// The base name always uses the full form from super, whatever the flag is.
		final String nodeType = super.getNameText(true);
		
        // Example: scope text "Team" and base name "main" give "Team (main)"; with no scope the
        // result is just "main".
        return (record != null) ? record.getText() + " (" + nodeType + ")" : nodeType;
	}
	
	public final boolean isInaccessible() throws FlaggedException {
		return super.isInaccessible();
	}
	
    @SneakyThrows(ElementException.class)
    public final boolean isOwnedBy(BaseItem owner) throws FlaggedException {
        if (super.isOwnedBy(owner)) {
        	return true;
        } else if (owner.isHidden()) {
        	if (owner.getDescriptor().getTypeCode() == 14) {
        		return isShared() && context.getRoot().isMember(owner.getDescriptor()) && owner.getItemData().isValid();
        	} else {
        		return isShared() && (context.getRoot().isMember(owner.getDescriptor()) || context.getRoot().hasClearanceFor(owner.getDescriptor(), owner.reference.getElement()));
        	}
    	} else if (owner.isShared()) {
    		try {
         		for (Identifiable attachment : owner.getAttachments()) {
        			if (attachment instanceof ProxyRecord) {
        				if (((ProxyRecord)attachment).getPeer().equals(reference.getElement())) {
        					return true;
        				}
        			} else if (attachment instanceof FriendCategory) {
        				if (((FriendCategory)attachment).getMembers().contains(reference.getElement())) {
        					return true;
        				}
        			} else if (attachment.getOwner() != null && attachment.getOwner().equals(reference.getElement())) {
    					return true;
    				}
        		}
			} catch (ElementException e) {
				throw ExceptionMapper.toBackendError(e);
			}
    		
    		// No attachment matched.
    		return false;
    	} else {
    		// Otherwise only the element's poster owns it, and only while the owner's item data is
    		// valid.
    		return owner.reference.getElement().equals(((SecureElement)super.getElement()).getPoster()) ? owner.getItemData().isValid() : false;
    	}
    }

    /**
     * Returns this workspace's owner as GroupItem.
     */
    public final GroupItem getOwnerElement() throws FlaggedException {
    	SecureElement element = (SecureElement)super.getElement();

    	try {
    		// Only children of type 16 are fetched. The first one returned is taken as owner, and
    		// none at all gives a no-access error.
    		Collection<ElementKey> owners = element.fetchChildren(false, new byte[] { 16 });
    		
    		if (owners.size() == 0) {
    			throw ExceptionMapper.toBackendError(new ElementNoAccessException());
    		} else {
    			return (GroupItem)this.context.getEntryPair(element, owners.iterator().next());
    		}
    		
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is wrapped.
			Thread.currentThread().interrupt();
			
			throw new FlaggedException(e);

		}
    }
    
	public final byte getStatusFlags() {
		return 5;
	}

	public final boolean isFolder() {
		return false;
	}

	/** The root key of the session this workspace belongs to. */
	public final ElementKey getRootKey() {
		return context.getBackend().getRootKey();
	}
}
