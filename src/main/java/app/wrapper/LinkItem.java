/*
 * Wraps an item reached through a link, resolving the link through the context on first use;
 * identity and equality come from the link, so they are known before the item loads.
 */
package app.wrapper;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.error.FlaggedException;
import app.item.BaseItem;
import app.item.ParentItem;

/**
 * Wrapper for an item that is reached through a link.
 */
public class LinkItem extends ItemWrapper {

	final Link link;

	public LinkItem(ItemSource parent, Link itemPtr) {
		super(parent, null);
		assert parent != null;
		if (itemPtr == null) {
			throw new IllegalArgumentException("link must not be null");
		}
		this.link = itemPtr;
	}

	@Override
	protected final BaseItem createItem() {
		return getContext().getEntryFor(link);
	}

	@Override
	public final ItemSource getParent() {
		try {
			return super.getParent();
		} catch (FlaggedException e) {
			// The inherited method returns the stored parent without throwing; catching here only
			// lets this override drop the checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "Link: " + getDescription();
	}

	public Link getLink() {
		return link;
	}

	@Override
	public ElementKey getBaseLocation() {
		return link.getIdentity();
	}

	@Override
	public final ElementKey getRawLocation() {
		return link.getIdentityKey();
	}

	@Override
	public final ElementKey getLocation() {
		// Always the parent's path, never the item's own, since the constructor requires a parent.
		return getParent().getItemPath();
	}

	@Override
	public final KeyPair getItemRef() {
		return getLink().getKeyPair();
	}

	@Override
	public ParentItem getFolder() throws FlaggedException {
		return getOrLoadItem().getParentItem();
	}
}
