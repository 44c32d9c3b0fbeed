/*
 * Presents a container item as a torrent session, so callers can list, look up, create, add,
 * replace and remove children through the item API. Lookups by name go through the folder's attach
 * and come back wrapped by RemoteNode's factory methods, while listChildren builds fresh FileEntry
 * or FolderEntry wrappers itself. Writes run a transaction and turn its facade, quota and size
 * failures into FlaggedException. Refreshing works by invalidating cached items so they are read
 * again.
 */
package app.io;

import app.access.ElementEvent;
import app.access.FileName;
import app.fault.AbortException;
import app.entity2.VersionedEntry;
import app.error.FlaggedException;
import app.events.ProgressListener;
import app.events.TaskObserver;
import app.fault.FacadeBaseException;
import app.item.BaseItem;
import app.item.ParentItem;
import app.item.PreviewItem;
import app.item.ShareableNode;
import app.lookup.NoSuchItemException;
import app.node.ClientContext;
import app.queue.Transaction;
import app.transaction3.AddFileTransaction;
import app.upload3.FileSizeExceededException;
import app.wrapper.ItemWrapper;
import app.wrapper.WrappedItem;
import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;
import protocol.QuotaExceededException;
import torrent.DownloadableTorrent;
import torrent.Torrent;
import torrent.TorrentSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FolderEntry extends RemoteNode implements TorrentSession {

	private final static Logger log = LoggerFactory.getLogger(FolderEntry.class);

	protected FolderEntry(final ItemWrapper handle) {
		super(handle);
	}

	public final ParentItem getFolder() {
		return (ParentItem) super.getNative();
	}

	@Override
	public final void refresh() {
		getFolder().invalidate();
	}

	/**
	 * After a change made through this folder (a child created or renamed): the folder and its
	 * children are read again, so a child's new name shows at once, and the lists hear of it.
	 */
	@Override
	public final void refreshAfterChange() {
		refresh();
		try {
			// Non-recursive listing, so only direct children are invalidated; if listing fails,
			// the catch still lets the event fire, because the folder itself was already
			// invalidated.
			for (final Torrent child : listChildren(false)) {
				((RemoteNode) child).getNative().invalidate();
			}
		} catch (final FlaggedException e) {
			// the children are read again when next listed
		}
		fireEvent(ElementEvent.GENERAL, null);
	}

	@Override
	public final boolean hasChildren() throws FlaggedException {
		return getFolder().isThumbnailStale();
	}

	@Override
	public final boolean hasChild(final FileName name) throws FlaggedException {
		return getFolder().tryRestore(name);
	}

	@Override
	public final Torrent findTorrent(final FileName name) throws FlaggedException, InterruptedException {
		// Stays null when no child has this name, so callers get null rather than an exception;
		// wrapNode also maps a null item to null.
		RemoteNode rv = null;
		try {
			rv = wrapNode(getFolder().attach(name));
		} catch (final NoSuchItemException e) {
		}
		return rv;
	}

	@Override
	public final TorrentSession createFolder(final FileName path) throws InvalidFileNameException, FlaggedException {
		try {
			final Torrent child = findTorrent(path);
			if (child == null) {
				// No such child yet: openPath builds it from the name taken as a path, and the
				// result is wrapped as a folder session.
				return wrapFolder(getFolder().openPath(path.toPath()));
			}
			// An existing folder is returned as is; an existing file with the same name falls
			// through to the null below.
			if (child instanceof TorrentSession) {
				return (TorrentSession) child;
			}
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so callers further up can see it; the method then
			// returns null.
			Thread.currentThread().interrupt();
		} catch (final FacadeBaseException e) {
			// Facade failures are rethrown unchecked, because the signature declares only
			// InvalidFileNameException and FlaggedException.
			throw new BaseRuntimeException(e);
		}
		// Reached when the name belongs to a file, or after an interrupt.
		return null;
	}

	@Override
	public final Torrent addFile(final files.FileEntry fe, final FileName name,
			final TaskObserver observer, final boolean existing) throws FlaggedException, IOException, InterruptedException {
		return addChild(fe, name, observer, existing);
	}

	private DownloadableTorrent addChild(final files.FileEntry fe, final FileName name,
			final TaskObserver observer, final boolean existing) throws FlaggedException, IOException, InterruptedException {
		final ParentItem f = getFolder();
		DownloadableTorrent rv;
		try {
			// existing = true replaces the content of the child already called name; that child
			// must exist, else NoSuchItemException becomes a FlaggedException.
			if (existing) {
				try {
					final BaseItem child = f.attach(name);
					final VersionedEntry ve = (VersionedEntry) child.getItemData();
					// The replacement carries the folder's current modified time and is executed
					// before the child is wrapped.
					f.replaceFile(ve, fe, observer, f.getModifiedTime()).execute();
					rv = (DownloadableTorrent) wrapNode(child);
				} catch (final NoSuchItemException e) {
					throw new FlaggedException(e);
				}
			} else {
				// A new file is added in a transaction; once it has executed, its settled result
				// is used to find the new child in the folder.
				final AddFileTransaction tx = f.addFile(fe, name, observer);
				tx.execute();
				// The cast holds only when wrap picks FileEntry, that is when the child's key
				// reports isTypeN false.
				rv = (DownloadableTorrent) wrapNode((BaseItem) f.findChild(tx.isSettled()));
			}
		} catch (final FacadeBaseException e) {
			// Facade, quota and file-size failures all reach the caller as FlaggedException, so
			// callers catch a single type for them.
			throw new FlaggedException(e);
		} catch (final QuotaExceededException e) {
			throw new FlaggedException(e);
		} catch (final FileSizeExceededException e) {
			throw new FlaggedException(e);
		}
		return rv;
	}

	@SneakyThrows(FlaggedException.class)
	@Override
	public final void remove(final ProgressListener listener, final Torrent... files) {
		final ParentItem folder = getFolder();
		final List<ItemWrapper> rnodes = new ArrayList<>();
		for (final Torrent rn : files) {
			// Each given torrent must be a RemoteNode, or a ClassCastException is thrown; only its
			// handle is passed on, so all items move to the bin in one call.
			rnodes.add(((RemoteNode) rn).getHandle());
		}
		try {
			final Transaction move = folder.moveToBin(listener, rnodes);
			// Once the move is applied, the lists showing this folder hear of it (the folder's new
			// version may already have been taken in silently, so reading it again tells no one).
			if (move != null) {
				// When moveToBin returns null, nothing is awaited and no event fires.
				move.awaitSettled();
				fireEvent(ElementEvent.GENERAL, null);
			}
		} catch (final InterruptedException e) {
			// An interrupt ends the wait without firing the event, and the flag is restored for
			// the caller; an abort is dropped silently.
			Thread.currentThread().interrupt();
		} catch (final AbortException e) {
			// ignored
		} catch (final FacadeBaseException e) {
			throw new BaseRuntimeException(e);
		}
	}

	@Override
	public final void loadChildren(final int generation) throws FlaggedException, InterruptedException {
		((ParentItem) super.getNative()).waitForChildren(generation);
	}

	@Override
	public final Torrent[] listChildren(final boolean recurse, final byte... types) throws FlaggedException {
		final ParentItem item = (ParentItem) super.getNative();
		// The cast above succeeds for null, so this test is false only when getNative returns
		// null, and an empty array is then returned.
		if (item instanceof ParentItem) {
			final BaseItem[] natives = ClientContext.toNodes(item.getChildrenFiltered(recurse, types));
			final List<RemoteNode> entries = new ArrayList<>(natives.length);
			for (int i = 0; i < natives.length; i++) {
				// PreviewItem children become FileEntry and ShareableNode children become
				// FolderEntry, each on a fresh WrappedItem handle; the PreviewItem test comes
				// first, so an item that is both becomes a file.
				if (natives[i] instanceof PreviewItem) {
					entries.add(new FileEntry(new WrappedItem(natives[i])));
				} else if (natives[i] instanceof ShareableNode) {
					entries.add(new FolderEntry(new WrappedItem(natives[i])));
				} else {
					// Any other kind is logged and skipped, so the result can be shorter than
					// natives.
					log.warn("unsupported class: " + natives[i].getClass().toString());
				}
			}
			// The runtime type is RemoteNode[], which the Torrent[] return type accepts through
			// array covariance.
			return entries.toArray(new RemoteNode[0]);
		}
		return new RemoteNode[0];
	}

}
