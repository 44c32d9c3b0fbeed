/*
 * Link wrapper built from element metadata, which supplies the name and identity without loading
 * the target; its folder is always the parent it was built with.
 */
package app.wrapper;

import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.Privilege;
import app.error.FlaggedException;
import app.item.ParentItem;

public class ShortcutItem extends LinkItem {

	public ShortcutItem(ParentItem parent, ElementMetadata data) {
		super(parent, data);
		assert parent != null;
	}

	public final ElementMetadata getLinkData() {
		return (ElementMetadata) super.getLink();
	}

	@Override
	public final FileName getNameObject() {
		return ((ElementMetadata) super.getLink()).getPermissions();
	}

	@Override
	public final String getName(boolean withExt) {
		return withExt ? getNameObject().getName() : getNameObject().stem();
	}

	@Override
	public final boolean isEditable() throws FlaggedException {
		// A shortcut whose primary key equals the context's root key is always editable; any other
		// shortcut in a folder whose permission lacks RENAME is not.
		if (!getParent().getOwnerContext().getRootFolder().getRootKey()
				.equals(link instanceof ElementMetadata ? ((ElementMetadata) link).getPrimaryKey() : null)) {
			if (!getFolder().getPermission().allows(Privilege.RENAME)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final ElementKey getBaseLocation() {
		// Equality among shortcuts follows this secondary key.
		return ((ElementMetadata) super.getLink()).getSecondaryKey();
	}

	@Override
	public final ParentItem getFolder() {
		return (ParentItem) super.getParent();
	}
}
