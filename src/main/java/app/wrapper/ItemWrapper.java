package app.wrapper;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.error.FlaggedException;
import app.item.BaseItem;
import app.item.ParentItem;
import app.transfer.TransferListener;
import datasource.Source;
import sys.ArrayUtils;

import java.util.Collection;
import app.node.ClientContext;

/**
 * Wraps an item that is created on first use.
 */
@SuppressWarnings("rawtypes")
public abstract class ItemWrapper implements Cloneable {
	ItemSource parent;

	BaseItem item;

	Source source;

	private TransferListener[] listeners;

	public ItemWrapper(ItemSource parent, BaseItem node) {
		// Either an item or a parent must be given. getContext uses the item when there is one,
		// and otherwise the parent's context.
		assert node != null || parent != null;
		this.parent = parent;
		this.item = node;
	}

	protected final ClientContext getContext() {
		return item == null ? parent.getOwnerContext() : item.getOwnerContext();
	}

	/**
	 * Equality and hashCode both depend only on getBaseLocation, so overrides of either must keep
	 * them consistent.
	 */
	@Override
	public final boolean equals(Object o) {
		return o instanceof ItemWrapper ? ((ItemWrapper) o).getBaseLocation().equals(getBaseLocation()) : false;
	}

	@Override
	public int hashCode() {
		return getBaseLocation().hashCode();
	}

	/** Records what this wrapper was made from. */
	public final void setSource(Source source) {
		this.source = source;
	}

	/** @return the item this wrapper wraps */
	public final BaseItem getWrappedItem() {
		return item;
	}

	/** @return item */
	public final BaseItem getOrLoadItem() {
		// Listeners queued before the item existed are handed over once. The queue is cleared
		// under the lock so later addListener calls go straight to the item.
		if (item == null) {
			TransferListener[] tmp;
			synchronized (this) {
				if (item != null) {
					return item;
				}
				item = createItem();
				assert item != null;
				tmp = listeners;
				listeners = null;
			}
			item.addListeners(tmp);
		}
		return item;
	}

	/** @return item's name */
	public FileName getNameObject() throws FlaggedException {
		return getOrLoadItem().getName();
	}

	/** @return item's name */
	public String getName(boolean file) throws FlaggedException {
		return getOrLoadItem().getNameText(file);
	}

	/** @return directory containing this item */
	public ItemSource getParent() throws FlaggedException {
		return parent;
	}

	/** @return whether the item can be edited */
	public boolean isEditable() throws FlaggedException {
		return false;
	}

	public ElementKey getLocation() {
		ElementKey s = parent.getItemPath();
		// A null parent key falls back to the item's own path, which loads the item.
		return s == null ? getOrLoadItem().getItemPath() : s;
	}

	/** Adds a listener to the item, or keeps it until the item is created */
	public final synchronized void addListener(TransferListener listener) {
		if (item == null) {
			if (listeners == null) {
				listeners = new TransferListener[] { listener };
			} else {
				// Grows the queue by one slot per call, so 2 queued listeners become an array of
				// length 3.
				listeners = ArrayUtils.appendElement(listeners, listener, new TransferListener[listeners.length + 1]);
			}
		} else {
			item.getListeners().add(listener);
		}
	}

	/** @return item's name or '...' if not available */
	public final String getDescription() {
		String s;
		try {
			s = getNameObject().getName();
		} catch (FlaggedException e) {
			s = getErrorName();
		}
		return s;
	}

	/** @return name to display when not available */
	public String getErrorName() {
		return "...";
	}

	/** @return string representation */
	@Override
	public String toString() {
		// Before loading, only the raw location is printed, so toString never creates the item.
		return item == null ? getRawLocation().toString() : getDescription();
	}

	/** Loads the items of all the given wrappers. */
	public static void loadAll(Collection<ItemWrapper> items) {
		for (ItemWrapper flowItem : items) {
			flowItem.getOrLoadItem();
		}
	}

	/**
	 * Creates an array of paths from a collection of wrappers.
	 *
	 * @return paths of all the items
	 */
	public static ElementKey[] getLocations(Collection<ItemWrapper> items) {
		// Sized to the collection. Raw locations are used so that no item is loaded.
		ElementKey[] paths = new ElementKey[items.size()];
		int pos = 0;
		for (ItemWrapper flowItem : items) {
			paths[pos++] = flowItem.getRawLocation();
		}
		return paths;
	}

	@Override
	public Object clone() {
		return cloneItem();
	}

	public final ItemWrapper cloneItem() {
		try {
			// Shallow copy: the clone shares parent, item, source and any pending listener array.
			return (ItemWrapper) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** @return location of item in context of its wrapper */
	public abstract ElementKey getBaseLocation();

	/** @return location of item in context of its parent */
	public abstract ParentItem getFolder() throws FlaggedException;

	/** @return created item from the underlying type */
	protected abstract BaseItem createItem();

	/** @return raw location of item, only safe without loading item */
	public abstract ElementKey getRawLocation();

	/** @return item reference without resolving link */
	public abstract KeyPair getItemRef();
}
