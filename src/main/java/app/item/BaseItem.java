package app.item;

import app.access.AccessLevel;
import app.access.SharingLevel;
import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyPair;
import app.access.Link;
import app.access.Privilege;
import app.collections.UrlBuilder;
import app.domain.DomainApplication;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.error.FlaggedException;
import app.jobs.JobStopReason;
import app.node.ClientContext;
import app.security.KeysetName;
import app.sharing.ListRemovalTransaction;
import app.session.SessionManager;
import app.status.ExceptionMapper;
import app.transfer.FileTransfer;
import download.BinAction;
import download.TransferStats;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNoAccessException;
import filefilter.BlobElement;
import group.Identifiable;
import jobs.Job;
import jobs.JobList;
import media.extras.Extras;
import session3.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Item that wraps an entry and keeps track of its transfers.
 */
@SuppressWarnings({ "rawtypes" })
public abstract class BaseItem extends LazyItem {

	// -1 marks the state as unknown. A FAVORITE event resets it to that value so it is worked out
	// again.
	private byte cachedState = -1;

	/** Transfer state of this item, or null */
	private volatile FileTransfer cache;

	public BaseItem(ClientContext context, KeyPair reference) {
		super(context, reference);
		// Stays null when there is no application instance or no job list for this element.
		// transferState tries to create it again later.
		cache = createThumbnailCache();
	}

	@Override
	public final Element getElement() throws FlaggedException {
		return getItemData();
	}

	public final ClientContext getOwnerContext() {
		return getContext();
	}

	public BaseEntry getItemData() throws FlaggedException {
		return (BaseEntry) super.getElement();
	}

	public FileName getName() throws FlaggedException {
		FileName name = getItemData().getName();
		assert name != null : "name of " + reference.getElement() + ", " + getDescriptor() + " was null";
		return name;
	}

	/** @return file-name */
	public final String getNameString() throws FlaggedException {
		return getName().getName();
	}

	/** @return file-name without throwing exception */
	public final String getNameStringSafe() {
		String s = "...";
		try {
			s = getName().getName();
		} catch (FlaggedException e) {
		}
		return s;
	}

	// Returns null without an application instance or without a job list for this element, so
	// every reader of cache must check for null.
	private FileTransfer createThumbnailCache() {
		JobList group = null;
		if (DomainApplication.hasInstance()) {
			group = DomainApplication.getCache().getJobList(reference.getElement());
		}
		return group != null ? new FileTransfer(this, group) : null;
	}

	/**
	 * Changes the given action to another action, depending on the state of this item.
	 *
	 * @param action the requested action
	 * @return another state to apply on the data item
	 */
	public BinAction adjustAction(BinAction action) throws FlaggedException, InterruptedException {
		// The trash checks come before canRemove, so an item already in the bin never falls
		// through to DIRECT. For example, MOVE_TO_BIN on a trashed item becomes NONE, and on an
		// untrashed item whose parent is not writable it becomes DIRECT.
		if (action == BinAction.DIRECT && isInTrash()) {
			action = BinAction.REMOVE_FROM_BIN;
		} else if (action == BinAction.MOVE_TO_BIN && isInTrash()) {
			action = BinAction.NONE;
		} else if (action == BinAction.MOVE_TO_BIN && !canRemove()) {
			action = BinAction.DIRECT;
		} else if (action == BinAction.REMOVE_FROM_BIN && !isInTrash()) {
			action = BinAction.NONE;
		}
		return action;
	}

	/**
	 * Determines whether we can move the item to the trash bin first.
	 */
	public boolean canRemove() throws FlaggedException {
		return getOwnerNode().hasWritePermission();
	}

	/** @return key of the parent item */
	public KeysetName getKey() throws FlaggedException {
		return getParentItem().getKey();
	}

	@Override
	public void onElementEvent(Element source, ElementEvent type, Object info) {
		if (type == ElementEvent.FAVORITE) {
			cachedState = -1;
		}
		super.onElementEvent(source, type, info);
	}

	public final void transferState(JobList taskGroup, Job job) {
		// Read the volatile field once so the null check and the use see the same instance.
		FileTransfer transfer = cache;
		// With no transfer yet, only its creation is attempted. The given job list and job are
		// attached only to an existing transfer, while listeners are notified in both cases.
		if (transfer == null) {
			cache = createThumbnailCache();
		} else {
			transfer.taskGroup = taskGroup;
			job.addWeakListener(transfer);
		}
		listeners.onElementEvent(this, ElementEvent.TRANSFER_STATE, job);
	}

	public void notifyTransferState(Job job) {
		listeners.onElementEvent(this, ElementEvent.TRANSFER_STATE, job);
	}

	/** @return whether there is a transfer (down- or upload) pending */
	public final boolean hasActiveTransfer() {
		FileTransfer transfer = cache;
		return transfer != null && transfer.hasActiveTask();
	}

	/** @return link to this item */
	public final String getUrl() throws FlaggedException {
		// Root (read-only) items get neither key nor https. Other items get key=<name> and https,
		// and ff=0 is added when the entry has locks.
		FilePath path = getPath();
		KeysetName key = !isReadOnly() ? getKey() : null;
		boolean tag = isFastForwardAllowed();
		String protocol = key != null ? "https" : "http";
		ArrayList<String> params = new ArrayList<>();
		if (key != null) {
			params.add("key=" + key.getName());
		}
		if (tag) {
			params.add("ff=0");
		}
		String link = UrlBuilder.build(protocol, path, params);

		// Every '&' is doubled, so a?key=k&ff=0 becomes a?key=k&&ff=0.
		return link.replace("&", "&&");
	}

	/** @return whether we want a fast-forward link */
	protected boolean isFastForwardAllowed() throws FlaggedException {
		return getItemData().hasLocks();
	}

	/** @return path to this item */
	public final FilePath getPath() throws FlaggedException {
		// The path is resolved asynchronously. If it has not arrived yet, getPathOrWait throws
		// FlaggedException, and PATH_ARRIVED fires on this item once the path comes in.
		PathCallback callback = new PathCallback(this);
		getItemData().forwardTo(callback);
		return callback.getPathOrWait();
	}

	/** @return whether the enclosed entry is marked */
	public boolean isCached() throws FlaggedException {
		return getItemData().isMarked();
	}

	/** @return the parent item's shared state */
	public boolean isShared() throws FlaggedException {
		return getParentItem().isShared();
	}

	/** @return the parent item's offline state */
	public boolean isOfflineAvailable() throws FlaggedException {
		return getParentItem().isOfflineAvailable();
	}

	/** @return whether the entry is a root element */
	public boolean isReadOnly() throws FlaggedException {
		try {
			return getItemData().isRootElement();
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	/** @return access level on this item */
	public AccessLevel getPermission() throws FlaggedException {
		try {
			AccessLevel level;
			// Trashed items are always reduced to READER, whatever the entry's effective level is.
			if (isInTrash()) {
				level = AccessLevel.READER;
			} else {
				level = getItemData().getEffectiveLevel();
				// The level is restricted to folder level only when it allows ADD_LINKS and either
				// the item is a folder or the session context is offline. Otherwise the effective
				// level is kept.
				boolean rule = !getItemData().getEffectiveLevel().allows(Privilege.ADD_LINKS)
						|| ((SessionManager.current().getContext() == null || !SessionManager.current().getContext().isOffline())
						&& !isFolder());
				if (!rule) {
					level = level.toFolderRestricted();
				}
			}
			return level;
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	/**
	 * @return descriptor key of this item
	 */
	public ElementKey getItemPath() {
		return getDescriptor();
	}

	/** @return whether this item is supported */
	public boolean isSupported() throws FlaggedException {
		return true;
	}

	public boolean isVisible() {
		return true;
	}

	/**
	 * Aborts possible uploads/downloads for this item.
	 */
	public final void abortTransfers() {
		JobList taskGroup = DomainApplication.getCache().getJobList(reference.getElement());
		if (taskGroup != null) {
			for (Job task : taskGroup.items) {
				if (task.isDone2()) {
					JobStopReason reason = JobStopReason.ABORTED_BY_USER;
					task.start();
				}
			}
		}
	}

	/** @return replies for the item */
	public final Identifiable[] getAttachments() throws FlaggedException {
		try {
			return getItemData().getReplies();
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	/** @return parent item in current context (container/user) **/
	public ParentItem getParentItem() throws FlaggedException {
		// Looked up by user and node key in this context. The result may be null, which
		// getContainer checks for.
		ElementKey user = getItemData().getUser();
		ElementKey parent = getItemData().getNodeKey();
		return (ParentItem) context.getFolderPair(user, parent);
	}

	/** Finds out whether this item has the element with the given usage type */
	public final boolean hasFlag(byte type) throws FlaggedException {
		// The slot must exist. When the item can be deleted, a logged-in user session is also
		// required.
		return getItemData().hasSlot(type) && (!canDelete() || UserSession.loggedIn);
	}

	/** @return thumbnail data */
	public final byte[] getThumbnail() throws FlaggedException, InterruptedException {
		return loadThumbnail((byte) 54);
	}

	/** @return data of the given slot, taken from the linked item if there is no access */
	private byte[] loadThumbnail(byte flag) throws FlaggedException, InterruptedException {
		try {
			byte[] thumbnail;
			// Without access to this entry's own slot, the data is read from the linked item
			// instead. With no link, the access error is rethrown and mapped.
			try {
				thumbnail = getItemData().findSlotSync(flag).getData();
			} catch (ElementNoAccessException e) {
				Link tag = getItemData().getTag();
				if (tag != null) {
					BaseItem item = context.getEntryFor(tag);
					item.getChildNow(0);
					thumbnail = item.loadThumbnail(flag);
				} else {
					throw e;
				}
			}
			return thumbnail;
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	/** @return slot of given type from this item, or from the linked item if there is no access */
	public final BlobElement getThumbnailImage(byte flag) throws FlaggedException {
		try {
			return getItemData().findSlot(flag);
		} catch (ElementNoAccessException e) {
			// Without access to this entry's slot, the linked item supplies it. With no link, the
			// access error is mapped and thrown.
			Link key = getItemData().getTag();
			if (key != null) {
				BaseItem tag = context.getEntryFor(key);
				try {
					return tag.getThumbnailImage(flag);
				} catch (FlaggedException e5) {
					// A fatal failure of the linked item removes the thumbnail here. Any other
					// failure registers a listener so this item hears when the linked item
					// changes. Either way the error is rethrown.
					if (e5.isFatal()) {
						removeBrokenThumbnail(e5);
					} else {
						// notify this item when the linked item changes
						tag.listeners.add(new ThumbnailListener(this));
					}
					throw e5;
				}
			} else {
				throw ExceptionMapper.toBackendError(e);
			}
		} catch (ElementException e2) {
			// Only permanent element errors trigger removal; other errors are only mapped.
			if (e2.isPermanent()) {
				removeBrokenThumbnail(e2);
			}
			throw ExceptionMapper.toBackendError(e2);
		}
	}

	/** Removes a thumbnail which points to a non-existent element */
	private void removeBrokenThumbnail(Exception e) {
		try {
			// Removal needs the edit privilege and runs only when the element's parent is its
			// root. Failures are logged and never thrown to the caller.
			if (hasPermission(ListRemovalTransaction.EDIT_PRIVILEGE) && isThumbnailStale()) {
				log.info("Removing non-existent thumbnail from " + this, e);
				ListRemovalTransaction transaction = new ListRemovalTransaction(getItemData());
				transaction.activate();
				transaction.awaitCommitted();
			}
		} catch (FlaggedException e1) {
			log.warn("", e1);
		}
	}

	/** @return creation date (the entry's uploadDate) */
	public final long getCreatedTime() throws FlaggedException {
		return getItemData().getCreatedTime();
	}

	/** @return modification date (the entry's modificationDate) */
	public final long getModifiedTime() throws FlaggedException {
		return getItemData().getWeight();
	}

	/** @return container of the parent item, or null if there is no parent item */
	public SharingLevel getContainer() throws FlaggedException {
		ParentItem parent = getParentItem();
		return parent == null ? null : parent.getContainer();
	}

	/** @return whether the element is named */
	public boolean isNamed() throws FlaggedException {
		return reference.getElement().isNamed();
	}

	/** @return whether the name of this item can be edited */
	public boolean isNameEditable() {
		return reference.getElement().isNamed() && !reference.getElement().isInaccessible();
	}

	/** @return meta-data associated with this item */
	public final Extras getMetadata() throws FlaggedException {
		return getItemData().getPayload();
	}

	/** @return whether we don't want to show this file when browsing standard folders */
	public boolean isHidden() {
		return getDescriptor().isTypeC();
	}

	/** @return statistics data for this entry */
	public TransferStats createItemInfo() throws FlaggedException {
		return new TransferStats(getSizeInBytes());
	}

	/** @return whether we can delete an item */
	public boolean canDelete() throws FlaggedException {
		// Deletable when the key is restricted and the owner node allows deleting, or when the entry
		// is sealed and the item is read-only or offline available.
		return (getDescriptor().isRestrictedKey() && getOwnerNode().canDelete())
				|| (getItemData().isSealed() && (isReadOnly() || isOfflineAvailable()));
	}

	/** @return name of this item */
	public final String getNameText() throws FlaggedException {
		return getNameText(false);
	}

	/** @return name of this item */
	public String getNameText(boolean withExt) throws FlaggedException {
		// true gives the full name with extension, false only the stem.
		return withExt ? getName().getName() : getName().stem();
	}

	/** @return whether this item is read-only or offline available */
	public boolean isInaccessible() throws FlaggedException {
		return isReadOnly() || isOfflineAvailable();
	}

	/** @return whether the user can write the associated element */
	public boolean canWrite() throws FlaggedException {
		try {
			boolean writable = false;
			// Unnamed items are never writable. In the trash, writing needs CLEAR_TRASH. Elsewhere
			// it needs WRITE, and the session must not be offline and the item must not be a
			// folder.
			if (isNamed()) {
				if (isInTrash()) {
					writable = getItemData().getEffectiveLevel().allows(Privilege.CLEAR_TRASH);
				} else {
					if (canWriteInPlace()) {
						writable = getItemData().getEffectiveLevel().allows(Privilege.WRITE);
					}
				}
			}
			return writable;
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	/** @return whether the session is not offline and this item is not a folder */
	protected final boolean canWriteInPlace() throws FlaggedException {
		return (SessionManager.current().getContext() == null || !SessionManager.current().getContext().isOffline()) && !isFolder();
	}

	/** @return whether this item has been moved to the item bin */
	public boolean isInTrash() throws FlaggedException {
		return getItemData().isDeleted();
	}

	/** @return whether we have a sufficient privilege-level to execute the given operation */
	public boolean hasPermission(Privilege privilege) throws FlaggedException {
		return getPermission().allows(privilege);
	}

	/** @return whether the element's parent is its root */
	private boolean isThumbnailStale() throws FlaggedException {
		try {
			Element data = getItemData();
			// Reference comparison: true only when the parent is the same object as the root. A
			// deleted element surfaces as FlaggedException.
			return data.getParentElement() == data.findRoot();
		} catch (ElementDeletedException e) {
			throw new FlaggedException(e);
		}
	}

	/** @return status flags of this item */
	public abstract byte getStatusFlags() throws FlaggedException;

	public abstract boolean isReady() throws FlaggedException;

	/** @return size of this item's contents */
	public abstract long getSizeInBytes() throws FlaggedException;

	/** @return whether this item is a folder */
	public abstract boolean isFolder() throws FlaggedException;
}
