/*
 * Stands for one share on a device. Its parent is the device looked up through the item factory,
 * and its parent key is the device key. Its access level comes from the linked share entry, which
 * ShareRootFolder sets on the package-private share field.
 */
package app.io;

import app.access.AccessLevel;
import app.device3.Device2;
import app.device3.ShareAccessProvider;
import app.error.FlaggedException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.nas_config.ShareAccessThrough;
import keystore.ItemStore;
import keystore.RoofItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

public final class ShareFolder extends RoofFolder implements ShareAccessProvider {

	/**
	 * Null until ShareRootFolder links a share with a matching name, and null for as long as none
	 * matches.
	 */
	ShareAccessThrough share;

	@Override
	public final TorrentSession getParent() throws FlaggedException {
		final Device2 d = itemFactory.getDevice(key.getDevice());
		if (d == null) {
			// A device missing from the factory is reported as a checked FlaggedException rather
			// than as a null parent.
			throw new FlaggedException("device not found");
		}
		return d;
	}

	public ShareFolder(final IFileIO io, final FileAttributes attr, final RoofItemKey dev, final RoofItemKey folder,
			final ItemStore u) {
		super(io, attr, dev, folder, u);
	}

	@Override
	public final boolean isDeletable() {
		return false;
	}

	@Override
	public final AccessLevel getAccessLevel() {
		// With no linked share, the folder is treated as owned.
		if (share == null) {
			return AccessLevel.OWNER;
		}
		AccessLevel al;
		// Example: READ access gives READER, FULL or WRITE give OWNER, and any other value gives
		// NONE.
		switch (share.getAccess()) {
		case READ:
			al = AccessLevel.READER;
			break;
		case FULL:
		case WRITE:
			al = AccessLevel.OWNER;
			break;
		default:
			al = AccessLevel.NONE;
		}
		return al;
	}

	@Override
	public final byte getType() {
		return 12;
	}

	@Override
	public final RoofItemKey resolveParentKey() {
		return RoofItemKey.ofDevice(key.getDevice());
	}

	@Override
	public final ShareAccessThrough getShareAccess() {
		return share;
	}

	@Override
	protected final ShareAccessProvider resolveBackingItem(final Torrent context) {
		// The share folder is its own backing item, whatever the context.
		return this;
	}

}
