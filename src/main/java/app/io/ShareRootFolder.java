/*
 * Holds a device's share list and space usage, and keeps each child ShareFolder linked to its
 * share entry. It relinks when setShares runs and again before each event it fires.
 */
package app.io;

import app.access.ElementEvent;
import app.device3.SpaceUsage;
import app.error.FlaggedException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.nas_config.ShareAccessThrough;
import keystore.ItemStore;
import keystore.RoofItemKey;
import torrent.Torrent;

import java.util.List;

/**
 * Root whose children are ShareFolder items, matched by name against the share list.
 */
public final class ShareRootFolder extends RoofFolder {

	private List<ShareAccessThrough> shares;
	private SpaceUsage usage;

	public ShareRootFolder(final IFileIO fio, final FileAttributes attr, final RoofItemKey dev, final ItemStore u) {
		// The device key is passed as both the device key and the folder key; usage stays at zero
		// until setShares supplies one.
		super(fio, attr, dev, dev, u);
		usage = new SpaceUsage(0L, 0L);
	}

	public final void setShares(final List<ShareAccessThrough> s, final SpaceUsage u) {
		shares = s;
		usage = u;
		linkShares();
	}

	@Override
	public final void fireEvent(final ElementEvent type, final Object custom) {
		// Relinking first means children that appeared since the last setShares carry their share
		// before any listener reacts.
		linkShares();
		super.fireEvent(type, custom);
	}

	@Override
	final RoofItem createChild(final FileAttributes attr) {
		// Each child key extends this folder's key with the child's id and a fixed type byte.
		final RoofItemKey childKey = RoofItemKey.withExtra(key, attr.getId(), (byte) 38);
		return (RoofItem) itemFactory.getOrCreate(childKey, parentKey, attr, fileIO);
	}

	private void linkShares() {
		// Nothing to link before setShares has run.
		if (shares == null) {
			return;
		}
		try {
			for (final Torrent child : getChildren()) {
				for (final ShareAccessThrough s : shares) {
					// The first share whose name equals the child's file name wins, and a child
					// with no match keeps any share linked earlier; the cast below requires every
					// child to be a ShareFolder.
					if (s.getShare().getName().equals(child.getFileName())) {
						((ShareFolder) child).share = s;
						break;
					}
				}
			}
		} catch (final FlaggedException e) {
			// children not available; shares stay unlinked
		}
	}

	public final SpaceUsage getUsage() {
		return usage;
	}

	public final void refresh() {
		requestChildren();
	}

	/**
	 * Overridden with an empty body, so this root's attributes are not re-read here.
	 */
	@Override
	public final void refreshAttributes() {
	}

}
