/*
 * Wraps an item named by its key, loading it on demand either directly from the context or through
 * the parent folder, and derives the parent from the loaded item when none was given. Identity and
 * equality rest on the key alone, so they never force a load.
 */
package app.wrapper;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.error.FlaggedException;
import app.item.BaseItem;
import app.item.ParentItem;
import datasource.Source;

/**
 * Wrapper for an item that is reached through its key.
 */
public class WrappedItem extends ItemWrapper {

	KeyPair itemRef;

	public WrappedItem(ItemSource parent, ElementKey item, Source source) {
		this(parent, item);
		this.source = source;
	}

	private WrappedItem(ItemSource parent, ElementKey item) {
		super(parent, null);
		assert item != null : item + " == null";
		// Only keys for which isTypeG holds are accepted here, so createItem looks them up
		// directly through the context.
		assert item.isTypeG();
		this.itemRef = new KeyPair(item);
	}

	public WrappedItem(ItemSource parent, KeyPair item) {
		super(parent, null);
		assert item != null : item + " == null";
		this.itemRef = item;
	}

	public WrappedItem(BaseItem item) {
		super(null, item);
		assert item != null;
		// Parent stays null and is filled in from the item's parent on the first getParent call.
		this.itemRef = item.getReference();
	}

	@Override
	protected BaseItem createItem() {
		if (itemRef.getElement().isTypeG()) {
			return (BaseItem) getContext().getNode(itemRef);
		} else {
			try {
				// Uses the inherited getParent, since the override would call getOrLoadItem again
				// while the item is still null and recurse; if the child lookup fails, the context
				// is asked instead.
				return (BaseItem) ((ParentItem) super.getParent()).findChild(itemRef.getElement());
			} catch (FlaggedException e) {
				return (BaseItem) getContext().getElement(itemRef);
			}
		}
	}

	@Override
	public final ItemSource getParent() throws FlaggedException {
		if (super.getParent() == null) {
			parent = getOrLoadItem().getParentItem();
		}
		return super.getParent();
	}

	@Override
	public ParentItem getFolder() throws FlaggedException {
		ItemSource p = getParent();
		return p instanceof ParentItem ? (ParentItem) p : getOrLoadItem().getParentItem();
	}

	@Override
	public String toString() {
		return item != null ? "Wrapped Item: " + getDescription() : "Wrapped Item: " + itemRef.getElement().toString();
	}

	@Override
	public boolean isEditable() throws FlaggedException {
		boolean editable;
		try {
			editable = getOrLoadItem().canWrite();
		} catch (FlaggedException e) {
			// When the item cannot report write access, it counts as editable if the folder grants
			// WRITE and the item is named.
			editable = getFolder().getPermission().allows(Privilege.WRITE) && getOrLoadItem().isNamed();
		}
		return editable;
	}

	@Override
	public final ElementKey getBaseLocation() {
		return itemRef.getElement();
	}

	@Override
	public final ElementKey getRawLocation() {
		return itemRef.getElement();
	}

	@Override
	public final ElementKey getLocation() {
		try {
			return super.getParent() == null ? getOrLoadItem().getItemPath() : super.getLocation();
		} catch (FlaggedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public KeyPair getItemRef() {
		return itemRef;
	}
}
