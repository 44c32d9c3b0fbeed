/*
 * A deprecated ShareableNode backed by a LegacyElement. Editing, deleting any comments and writing
 * follow the element's access level, and removal is allowed whenever the element is not locked.
 */
package app.item;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.entity2.LegacyElement;
import app.error.FlaggedException;
import app.node.ClientContext;
import app.status.ExceptionMapper;
import errors.ElementException;

@Deprecated
public final class WritableElement extends ShareableNode {
	
	public WritableElement(ClientContext context, KeyPair reference) {
		super(context, reference);
	}
	
	public final boolean hasPermission(Privilege permission) throws FlaggedException {
		// Other privileges use the inherited check; element errors are mapped to backend errors.
		if (permission == Privilege.EDIT_ELEMENT || permission == Privilege.DELETE_ANY_COMMENTS) {
			try {
				return ((LegacyElement)super.getElement()).getAccessLevel().allows(permission);
			} catch (ElementException e) {
				throw ExceptionMapper.toBackendError(e);
			}
		} else {
			return super.hasPermission(permission);
		}
	}
	
	public final boolean canWrite() throws FlaggedException {
		try {
			return ((LegacyElement)super.getElement()).getAccessLevel().allows(Privilege.WRITE);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}
	
	public final boolean canRemove() throws FlaggedException {
		// A locked element cannot be removed; no access level is consulted here.
		return !((LegacyElement)super.getElement()).isLocked();
	}

	public final ElementKey getItemPath() {
		return reference.getElement();
	}
	
}
