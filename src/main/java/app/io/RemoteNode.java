/*
 * Adapts an item handle to the torrent handle API, answering queries from the handle itself or
 * from the native item it returns through getOrLoadItem. The static wrap methods choose the
 * concrete subclass from the handle's key: FolderEntry when isTypeN is true, FileEntry otherwise.
 * Events reach callers two ways. A relay registered on the handle at construction feeds the node's
 * broadcaster. setListener attaches a one-shot wrapper directly to the item, tracked in
 * listenerWrappers until its first event.
 */
package app.io;

import app.access.AccessLevel;
import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.FileName;
import app.access.SharingLevel;
import app.callback.EventBroadcaster;
import app.callback.EventListener;
import app.error.FlaggedException;
import app.item.BaseItem;
import app.item.ParentItem;
import app.transfer.TransferListener;
import app.wrapper.ItemWrapper;
import app.wrapper.WrappedItem;
import lombok.SneakyThrows;
import torrent.AbstractTorrentHandle;
import torrent.ItemKey;
import torrent.Torrent;
import torrent.TorrentSession;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class RemoteNode extends AbstractTorrentHandle {

	/**
	 * Listeners added through addListener; the relay below dispatches each event it receives to
	 * them, with this node as source.
	 */
	final EventBroadcaster listeners = new EventBroadcaster();

	/**
	 * Maps a listener given to setListener to its one-shot wrapper, and OneShotListener removes
	 * the entry after delivery. Hashtable rejects null keys, so setListener(null) throws
	 * NullPointerException.
	 */
	final Dictionary<EventListener, TransferListener> listenerWrappers = new Hashtable<EventListener, TransferListener>();

	/**
	 * Field initializers run before the constructor body, so the relay already exists when the
	 * constructor registers it on the handle.
	 */
	private final TransferListener nodeListener = new NodeEventRelay(this);

	protected final ItemWrapper handle;

	@Override
	public final ItemKey getPieceState() {
		// A new key object on each call, built from the handle's item reference.
		return new OwnerElementKey(handle.getItemRef());
	}

	protected RemoteNode(final ItemWrapper handle) {
		this.handle = handle;
		this.handle.addListener(nodeListener);
	}

	public static RemoteNode wrapNode(final BaseItem data) {
		return data == null ? null : wrap(new WrappedItem(data));
	}

	public static FolderEntry wrapFolder(final ParentItem data) {
		return (FolderEntry) (data == null ? null : wrap(new WrappedItem(data)));
	}

	public static RemoteNode wrap(final ItemWrapper handle) {
		if (handle == null) {
			return null;
		}
		final ElementKey key = handle.getRawLocation();
		// Example: a handle whose raw location reports isTypeN true becomes a FolderEntry, and
		// every other handle becomes a FileEntry; wrapFolder's cast relies on this choice.
		return key.isTypeN() ? new FolderEntry(handle) : new FileEntry(handle);
	}

	/**
	 * Keeps order and size: a null handle in the list yields a null entry, and a null list throws
	 * NullPointerException.
	 */
	public static List<Torrent> wrapAll(final List<ItemWrapper> nodes) {
		final List<Torrent> rv = new ArrayList<Torrent>(nodes.size());
		for (final ItemWrapper h : nodes) {
			rv.add(wrap(h));
		}
		return rv;
	}

	@Override
	public final void addListener(final EventListener listener) {
		listeners.add(listener);
	}

	public BaseItem getNative() {
		return handle.getOrLoadItem();
	}

	public final ItemWrapper getHandle() {
		return handle;
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final FileName getFileName() {
		return handle.getNameObject();
	}

	@Override
	public final String getName() {
		return getNative().getNameStringSafe();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final TorrentSession getParent() {
		FolderEntry rv;
		// Top-level items (directly under the root) have no parent session.
		if (isTopLevel(handle.getRawLocation())) {
			rv = null;
		} else {
			final ParentItem parent = handle.getFolder();
			// Built directly as a FolderEntry rather than through wrap, so the parent's key type
			// is not consulted.
			rv = new FolderEntry(new WrappedItem(parent));
		}
		return rv;
	}

	@Override
	public final long getModifiedTime() throws FlaggedException {
		return getNative().getModifiedTime();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final String getDisplayName() {
		return handle.getName(true);
	}

	@Override
	public final AccessLevel getAccessLevel() throws FlaggedException {
		return getNative().getPermission();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final byte getType() {
		return getNative().getStatusFlags();
	}

	@Override
	public final boolean isReadable() {
		return getNative().isVisible();
	}

	@Override
	public final boolean isWritable() throws FlaggedException {
		return getNative().isSupported();
	}

	public final boolean isLoaded() {
		return getNative().isLoaded();
	}

	public final boolean isHidden() {
		return getNative().needsLoad(false);
	}

	@Override
	public final boolean isDeletable() throws FlaggedException {
		return handle.isEditable();
	}

	/**
	 * The root holds the spaces (type 11) and the recycle bin (type 27); everything else is nested
	 * in one of them.
	 */
	private static boolean isTopLevel(final ElementKey key) {
		return key.isType11() || key.matchesType((byte) 27);
	}

	@Override
	public final TorrentSession findSession() {
		final ElementKey loc = handle.getLocation();
		// Uses getLocation rather than the raw location that getParent uses; a nested item gets
		// its folder from the owner context, and a top-level one gets the context's root.
		return !isTopLevel(loc) ? wrapFolder(getNative().getOwnerContext().getFolder(loc))
				: wrapFolder(getNative().getOwnerContext().getRoot());
	}

	@Override
	public final void removeListener(final EventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public final void setListener(final EventListener listener) {
		// The wrapper goes on the item's own listener list rather than on the handle, and it
		// removes itself and its map entry after the first event it delivers.
		final TransferListener wrapper = new OneShotListener(this, listener);
		listenerWrappers.put(listener, wrapper);
		handle.getOrLoadItem().getListeners().add(wrapper);
	}

	@Override
	public final void fireEvent(final ElementEvent type, final Object custom) {
		getNative().fireEvent(type, custom);
	}

	@Override
	public final long getSize() throws FlaggedException {
		return getNative().getSizeInBytes();
	}

	@Override
	public final boolean isPending() throws FlaggedException {
		return getNative().isReady();
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final long getCreatedTime() {
		return getNative().getCreatedTime();
	}

	@Override
	public final void awaitReady(final int index) throws FlaggedException, InterruptedException {
		// The child is fetched only for the call's effect; the returned value is discarded.
		getNative().getChild(index);
	}

	@Override
	public final SharingLevel getSharingLevel() throws FlaggedException {
		return getNative().getContainer();
	}

	/** The item itself (its reference): what the screens pass on to find it again, and its identity. */
	@Override
	public final ItemKey getInfoHash() {
		return new OwnerElementKey(handle.getItemRef());
	}

}
