/*
 * Wraps an item described by an access key whose blob contents may be lost, and builds display
 * names from whatever still resolves. When even the group's name cannot be read and the group
 * failed to load, it triggers a single loss handling that requests an analysis and closes the
 * parent source.
 */
package app.wrapper;

import app.access.CodeSets;
import app.access.KeyPair;
import app.codec2.Formats;
import app.entity.SessionContext;
import app.error.FlaggedException;
import app.item.BaseItem;
import app.item.BaseNode;
import app.item.ParentItem;
import app.item.PreviewItem;
import app.keys2.AccessKey;
import app.policy.SavedRequest;
import clearance2.GroupRoom;
import lifecycle.Closeable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import store.content.Content;
import store.content.ReferenceContent;

public class BlobLossItem extends WrappedItem {

	private static final Logger logger = LoggerFactory.getLogger(BlobLossItem.class);

	private AccessKey info;

	private boolean handled;

	@Override
	protected final BaseItem createItem() {
		return (BaseItem) getContext().getOrCreate(null, info.elementId);
	}

	@Override
	public final boolean isEditable() {
		return true;
	}

	@Override
	public final String getName(boolean id) {
		try {
			// Labels the item as an earlier version when the loaded item's content hash differs
			// from the key of the access key's content.
			String prefix = ((PreviewItem) getOrLoadItem()).getContentHash().equals(info.owner.key) ? "" : "Earlier version of ";
			return prefix + super.getName(id);
		} catch (FlaggedException e) {
			return getErrorName();
		}
	}

	@Override
	public final ParentItem getFolder() {
		try {
			return getOrLoadItem().getParentItem();
		} catch (FlaggedException e) {
			// Falls back to the context root when the item or its parent cannot be resolved.
			return getContext().getRoot();
		}
	}

	@Override
	public final String getErrorName() {
		AccessKey meta = info;
		// Tries each known path in order and returns the first name that resolves; e.g. an item
		// named report.pdf in group Team gives "A copy of report in Team", since the name is taken
		// without its extension.
		KeyPair[] paths = meta.elements != null ? meta.elements : new KeyPair[] {};
		BaseNode gs = getContext().getFolder(info.elementId.getOwner());
		for (KeyPair path : paths) {
			try {
				return "A copy of " + ((BaseItem) getContext().getNode(path)).getNameText() + " in " + gs.getNameStringSafe();
			} catch (FlaggedException e) {
			}
		}
		String fileSize = Formats.formatBytes((double) info.owner.getSize());
		try {
			return fileSize + " file in " + gs.getNameString();
		} catch (FlaggedException e) {
			// A failed load treats the group as deleted and runs the loss handling here; otherwise
			// the group only denies access.
			if (gs.hasLoadFailed()) {
				handleBlobLoss();
				return fileSize + " file in deleted group";
			} else {
				return fileSize + " file in group without access";
			}
		}
	}

	@Override
	public final KeyPair getItemRef() {
		return info.elementId;
	}

	/**
	 * Handles the loss of this item's blob contents, at most once.
	 */
	public final void handleBlobLoss() {
		// The flag is set before any work, so a failed attempt is not repeated on this instance.
		if (!handled) {
			if (itemRef.getElement().matchesAnyType(CodeSets.codeSetD)) {
				handled = true;
				info.valid = true;
				try {
					SessionContext session = (SessionContext) getContext().getBackend();
					Content content = info.owner;
					KeyPair itemId = info.elementId;
					if (content instanceof ReferenceContent) {
						logger.warn("Handling loss of blob contents not implemented " + content + ", " + itemId);
					} else {
						GroupRoom room = session.getRoom();
						session.getMetaExecutor().runAnalysis(itemId.getOwner(), new SavedRequest(content, itemId), room.getTransport());
					}
					logger.info("Removing " + info.elementId + ", " + info.owner);
					ItemSource parent = getParent();
					if (parent instanceof Closeable) {
						((Closeable) parent).close();
					}
				} catch (FlaggedException e) {
				}
			}
		}
	}

	protected BlobLossItem(ItemSource parent, AccessKey info) {
		super(parent, info.elementId);
		this.info = info;
	}
}
