package app.wrapper;

import app.access.ElementMetadata;
import app.item.ParentItem;

/**
 * Concrete shortcut wrapper that adds nothing to the inherited behaviour.
 */
public final class ShortcutItemImpl extends ShortcutItem {

	public ShortcutItemImpl(ParentItem parent, ElementMetadata data) {
		super(parent, data);
	}
}
