/*
 * Folder-like item whose children are read from the FileNode behind it and changed through
 * transactions built on that node. Child queries go through a lazily created ChildrenProvider, and
 * many of them first call scheduleRefresh. That call captures the current child count and queues a
 * CountCheckTask, whose listener fires a GENERAL event when the count later drifts; if the node
 * cannot be loaded, a RefreshListener retries after a delay. Deletion entry points funnel into
 * processChildren, which sorts items into move-to-bin, permanent-delete and remove-from-bin lists,
 * recurses into subfolders, then sends each list in batches of at most 1000 keys. Restore, folder
 * creation, file add and replace, and move or copy each build one transaction on the backing node
 * and activate it.
 */
package app.item;

import app.access.FileTypes;
import app.access.CodeSets;
import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.FileName;
import app.access.KeyPair;
import app.fault.AbortException;
import codec.ServerClock;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import app.error.FlaggedException;
import app.event.Listener;
import app.event.Stage;
import app.events.NoOpListener;
import app.events.ProgressListener;
import app.events.TaskObserver;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.fault.SilentAbortException;
import app.group.GroupElement;
import app.node.ClientContext;
import app.queue.Transaction;
import app.resources.Messages;
import app.sharing.MoveCopyTransaction;
import app.sharing.SetAttachmentsTransaction;
import app.status.ExceptionMapper;
import app.transaction3.AddFileTransaction;
import app.transaction3.CreateFolderTransaction;
import app.transaction3.LinkTransaction;
import app.transaction3.RemovePostingsTransaction;
import app.transaction3.ReplaceFileTransaction;
import app.transaction3.TrashTransaction;
import app.upload3.FileSizeExceededException;
import app.wrapper.ItemSource;
import app.wrapper.ItemWrapper;
import app.wrapper.LinkItem;
import app.wrapper.ShortcutItem;
import app.wrapper.WrappedItem;
import child.ChildSource;
import download.BinAction;
import download.ItemEnumerator;
import download.TransferStats;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.NoMatchFoundException;
import files.FileEntry;
import flags.Flags;
import game.action.LockTargetAction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import lombok.SneakyThrows;
import app.lookup.NoSuchItemException;
import pool.TaskExecutor;
import thumbnails.LookupCallback;
import protocol.BaseRuntimeException;
import protocol.GeneralException;
import protocol.InvalidFileNameException;
import protocol.QuotaExceededException;
import sys.Time;
import tree.ChildLink;
import tree.FolderNode;
import tree.KeyFilter;

/**
 * Parent of 0 or more children.
 */
public abstract class ParentItem extends BaseItem implements ChildSource,
		ItemSource {
	/**
	 * Created on first use by getListener; the synchronized getter keeps one instance per item,
	 * and no shown code resets it.
	 */
	private ChildrenProvider childListener;
	/**
	 * Last child resolved by resolveChild. It is reused while matchesChild confirms it still fits
	 * the filter and is listed in the node's slots.
	 */
	private BaseItem cachedState;

	public ParentItem(ClientContext context, KeyPair k) {
		super(context, k);
	}

	/**
	 * Casts the superclass item data to FileNode; every child query and transaction here starts
	 * from this node, and a non-FileNode result throws ClassCastException.
	 */
	public FileNode createThumbnailCache() throws FlaggedException {
		return (FileNode) super.getItemData();
	}

	/**
	 * Routes the generic accessor through createThumbnailCache, so its callers get the same
	 * FileNode view.
	 */
	@Override
	public final BaseEntry getItemData() throws FlaggedException {
		return createThumbnailCache();
	}

	/**
	 * Casts the superclass result to ParentItem, passing the int straight through; getChildNow
	 * forwards its timeout here.
	 */
	public synchronized ParentItem getChildItem(int n) throws FlaggedException, InterruptedException {
		return (ParentItem) super.getChildNow(n);
	}

	@Override
	public final synchronized LazyItem getChildNow(int timeoutMillis) throws FlaggedException, InterruptedException {
		return getChildItem(timeoutMillis);
	}

	/**
	 * Same cast as getChildItem but over the superclass getChild; the override below forwards to
	 * it.
	 */
	public final synchronized ParentItem getChildItemSync(int n) throws FlaggedException, InterruptedException {
		return (ParentItem) super.getChild(n);
	}

	@Override
	public final synchronized LazyItem getChild(int timeoutMillis) throws FlaggedException, InterruptedException {
		return getChildItemSync(timeoutMillis);
	}

	/**
	 * Ignores the argument and always asks the superclass for the link form.
	 */
	@Override
	public String getNameText(boolean isLink) throws FlaggedException {
		return super.getNameText(true);
	}

	/**
	 * Waits until the child list is complete.
	 *
	 */
	public final synchronized ParentItem waitForChildren(int timeoutMillis)
			throws FlaggedException, InterruptedException {
		// Starts the child load first, then waits through Time.waitUntil until ChildrenEmptyCheck
		// holds, using the same timeout for both steps; a TimeoutException becomes a
		// FlaggedException naming this item.
		getChildItem(timeoutMillis);

		try {
			Time.waitUntil(this, timeoutMillis,
					new ChildrenEmptyCheck(this));
		} catch (TimeoutException t) {
			throw new FlaggedException(t,
					"Timeout while waiting for children of item " + this);
		}
		return this;
	}

	@Override
	public void onElementEvent(Element key, ElementEvent eventType,
			Object eventData) {
		// Only FileNode events refresh the child provider, creating it if needed; every event
		// still reaches the superclass afterwards.
		if (key instanceof FileNode) {
			getListener().refresh((FileNode) key);
		}
		super.onElementEvent(key, eventType, eventData);
	}

	/**
	 * Creation happens under the item lock, so concurrent first calls share one provider.
	 */
	protected final synchronized ChildrenProvider getListener() {
		if (childListener == null) {
			childListener = new ChildrenProvider(this);
		}
		return childListener;
	}

	@Override
	protected final boolean isFastForwardAllowed() throws FlaggedException {
		// When the superclass refuses, fast forward is still allowed if any child's data reports
		// locks. Children whose data cannot be loaded are skipped, and no locked child gives
		// false.
		if (!super.isFastForwardAllowed()) {
			for (ItemWrapper c : listChildren(isInBin(), true)) {
				try {
					if (c.getOrLoadItem().getItemData().hasLocks()) {
						return true;
					}
				} catch (FlaggedException e) {
					// Ignore
				}
			}
			return false;
		}
		return true;
	}

	public final AddFileTransaction addFile(FileEntry metadata,
			FileName invalidChar, TaskObserver progress)
			throws QuotaExceededException, FileSizeExceededException,
			FlaggedException, IOException, InterruptedException {
		// A non-null caller-supplied name is used as is; otherwise the metadata's own name is
		// sanitized.
		FileName in = (invalidChar != null) ? invalidChar : FileName
				.sanitize(metadata.getName());

		try {
			// The backing node must be an EncryptedFolder. The transaction is activated with no
			// completion callback and returned so the caller can track it.
			final AddFileTransaction tx = AddFileTransaction.create(
					getOwnerNode().openSession(),
					(EncryptedFolder) createThumbnailCache(), in, metadata,
					progress);
			tx.setCompletionCallback((Listener) null);
			tx.activate();
			return tx;
		} catch (ElementDeletedException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	public final Transaction replaceFile(VersionedEntry old,
			FileEntry metadata, TaskObserver progress, Long slot)
			throws QuotaExceededException, FileSizeExceededException,
			FlaggedException, IOException, InterruptedException {
		// Same pattern as addFile, with the slot and the old version passed to
		// ReplaceFileTransaction.
		try {
			final Transaction tx = ReplaceFileTransaction.create(getOwnerNode()
					.openSession(), (EncryptedFolder) createThumbnailCache(),
					slot, old, metadata, progress);
			tx.setCompletionCallback((Listener) null);
			tx.activate();
			return tx;
		} catch (ElementDeletedException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	@Override
	public final void invalidate() {
		try {
			final FileNode node = createThumbnailCache();

			// The child list is saved before the superclass invalidates. If saving throws,
			// the error is logged and super.invalidate still runs.
			node.saveChildList();
		} catch (FlaggedException e) {
			log.warn("invalidate", e);
		} catch (ElementException e) {

			log.warn("invalidate", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag rather than swallowing it, while the finally block still
			// completes invalidation.
			Thread.currentThread().interrupt();
		} finally {
			super.invalidate();
		}
	}

	public ShareableNode openPath(String p_path) throws InvalidFileNameException,
			FlaggedException, FacadeBaseException, InterruptedException {
		// The path string becomes a FileName, which can throw InvalidFileNameException; account
		// ids are zero and the callback is a no-op.
		return openItem(new FileName(p_path), 0, 0, new app.event.NoOpListener());
	}

	public ShareableNode openItem(FileName p_name, long p_businessAccountId,
			long p_clientAccountId, Listener p_callback)
			throws FlaggedException, FacadeBaseException, InterruptedException {
		// Creates the folder, blocks until the transaction settles, then looks up the child by the
		// key isSettled returns and casts it to ShareableNode.
		CreateFolderTransaction i = createFolder(p_name, p_businessAccountId,
				p_clientAccountId, p_callback);

		i.awaitSettled();
		return (ShareableNode) findChild(i.isSettled());
	}

	private CreateFolderTransaction createFolder(FileName p_name,
			long p_businessAccountId, long p_clientAccountId,
			Listener p_callback) throws FlaggedException {
		try {
			// Unlike addFile, the caller's callback is attached before activation; a deleted
			// parent node becomes a backend error.
			final CreateFolderTransaction tx = new CreateFolderTransaction(
					createThumbnailCache(), p_name, p_businessAccountId,
					p_clientAccountId);
			tx.setCompletionCallback(p_callback);
			tx.activate();
			return tx;
		} catch (ElementDeletedException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	@Override
	public boolean isShared() throws FlaggedException {
		try {
			// Reports the backing node's validity; element errors become backend errors.
			return createThumbnailCache().isValid();
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	@Override
	public boolean isReady() {
		// Always reports ready, independent of whether children have loaded.
		return true;
	}

	public final boolean tryRestore(FileName name) throws FlaggedException {
		// Returns true when attach resolves the child. On interrupt the flag is set again and the
		// exception is rethrown unchecked.
		try {
			attach(name);
			return true;
		} catch (NoSuchItemException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}

	public final BaseItem attach(FileName name) throws FlaggedException,
			NoSuchItemException, InterruptedException {
		// Wraps the name in a KeyFilter and resolves it, reusing the cached child when it still
		// matches.
		return resolveChild(new KeyFilter(name));
	}

	private BaseItem resolveChild(KeyFilter filter) throws FlaggedException,
			NoSuchItemException, InterruptedException {
		BaseItem item = cachedState;

		// Fast path: a cached item that still matches is requested again through the node's
		// session context and returned as is.
		if (matchesChild(filter, item)) {
			item.requestElement(createThumbnailCache().getSessionContext(),
					createThumbnailCache());
		} else {
			try {
				// Otherwise the node searches with 10000 as its limit, and the entry the context
				// builds replaces cachedState for the next lookup.
				final BaseEntry tree = createThumbnailCache().findChild(filter,
						10000);

				cachedState = context.getEntry(tree);
				item = cachedState;
			} catch (NoMatchFoundException e) {
				// A missing child becomes NoSuchItemException, which tryRestore turns into false.
				throw new NoSuchItemException(e, this);
			} catch (GeneralException e) {
				// Other protocol errors are wrapped as FlaggedException.
				throw new FlaggedException(e);
			}
		}
		return item;
	}

	private boolean matchesChild(KeyFilter filter, BaseItem item) {
		try {
			// True only when an item is cached, the filter accepts its data, the cached item's
			// node key equals this item's element, and the node's slots contain the item's
			// element. Any FlaggedException counts as no match.
			return item == null ? false : filter.matches(item.getItemData())
					&& cachedState.getItemData().getNodeKey().equals(
							reference.getElement())
					&& createThumbnailCache().getSlots().contains(
							item.reference.getElement());
		} catch (FlaggedException e) {
			return false;
		}
	}

	/**
	 * Schedules a delayed check of the child count.
	 *
	 */
	public final void scheduleRefresh() {
		final FileNode node;

		// Only the node fetch runs under the lock. If it fails, a RefreshListener is added so a
		// later element event retries this method after a delay.
		synchronized (this) {
			try {
				node = createThumbnailCache();
			} catch (FlaggedException e) {
				getListeners().add(new RefreshListener(this));
				return;
			}
		}

		// Frozen nodes get no check. Otherwise the current matching count is captured now and a
		// CountCheckTask is queued, so a later mismatch triggers a GENERAL event; element errors
		// while counting skip the check.
		if (!node.isFrozen()) {
			try {
				final int count = node.countMatching(true,
						getListener());

				TaskExecutor.instance
						.schedule(0, 2000, new CountCheckTask(this, node, count));
			} catch (ElementException e) {
				// Ignore
			}
		}
	}

	/**
	 * Returns the children known from the current caches without waiting for
	 * them to load.
	 *
	 * @param isLink
	 *            Flag for link resolution
	 * @param recursive
	 *            Also add the entries of the child table
	 * @return Generic items, empty if none
	 */
	public final List<ItemWrapper> getChildren(boolean isLink, boolean recursive) throws FlaggedException {
		try {
			// Activation is attempted with 0; a failure only logs, and whatever subset is already
			// known is returned.
			createThumbnailCache().activateAt(0);
		} catch (GeneralException e) {
			log.warn("Could not get all children of {} within {}ms, returning subset.",
					toString(), 0);
		}
		// Uses listChildrenAll with no provider and a null filter, and unlike listChildren
		// schedules no count check.
		final Collection<ElementKey> result = fetchChildren(isLink,
				createThumbnailCache());
		final List<ItemWrapper> list = wrapChildren(result);
		return recursive ? addExtraChildren(list) : list;
	}

	private List<ItemWrapper> listChildren(boolean isLink, boolean isRecursive)
			throws FlaggedException {
		// Queues a count check, then lists through the provider with an empty code filter.
		scheduleRefresh();

		final Collection<ElementKey> result = fetchChildrenForItem(isLink,
				createThumbnailCache());
		final List<ItemWrapper> list = wrapChildren(result);

		return isRecursive ? addExtraChildren(list) : list;
	}

	private Collection<ElementKey> fetchChildrenForItem(boolean isLink, FileNode n)
			throws FlaggedException {
		try {
			// An empty byte array is passed as the filter here, where fetchChildren passes null.
			return n.listChildrenIn(isLink, getListener(),
					new byte[0]);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	@SneakyThrows
	private static Collection<ElementKey> fetchChildren(boolean isLink, FileNode n) {
		try {
			return n.listChildrenAll(isLink, (byte[]) null);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	public final List<ItemWrapper> getChildrenFiltered(boolean isLink,
			byte... codeFilters) throws FlaggedException {
		// codeFilters go straight to the node; the result is wrapped without the child-table
		// extras.
		scheduleRefresh();

		Collection<ElementKey> children;
		try {
			children = createThumbnailCache().listChildrenIn(isLink,
					getListener(), codeFilters);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
		return wrapChildren(children);
	}

	protected List<ItemWrapper> wrapChildren(Collection<ElementKey> result) throws FlaggedException {
		final List<ItemWrapper> resolved = new ArrayList<ItemWrapper>(
				result.size());

		// Each key is paired with the backing node's user, and the node is fetched again for every
		// key.
		for (final ElementKey node : result) {
			resolved.add(new WrappedItem(this, new KeyPair(createThumbnailCache()
					.getUser(), node)));
		}
		return resolved;
	}

	public List<ItemWrapper> addExtraChildren(List<ItemWrapper> list) throws FlaggedException {
		// Appends in place and returns the same list: first a ShortcutItem per child metadata,
		// then one per link's node. A null table leaves the list unchanged.
		final FolderNode data = createThumbnailCache()
				.getChildTable();

		if (data != null) {
			for (ElementMetadata child : data.getChildren()) {
				list.add(new ShortcutItem(this, child));
			}
			for (ChildLink link : data.getLinks()) {
				list.add(new ShortcutItem(this, link.getNode()));
			}
		} else {
			return list;
		}
		return list;
	}

	/**
	 * Unguaranteed.
	 *
	 * @return Child count
	 */
	public final int countChildren() throws FlaggedException {
		// Counts what the provider currently knows, using the bin flag; the scheduled check is
		// what later corrects a stale count.
		scheduleRefresh();
		try {
			return createThumbnailCache().countMatching(isInBin(),
					getListener());
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	public boolean isThumbnailStale() throws FlaggedException {
		scheduleRefresh();
		try {
			// True when the provider knows any child matching CodeSets.matchCodes.
			return createThumbnailCache().hasMatchingChild(isInBin(),
					getListener(), CodeSets.matchCodes);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	@Override
	public TransferStats createItemInfo() throws FlaggedException {
		scheduleRefresh();

		final TransferStats senderStats = new TransferStats();
		// The size walk stops descending once more than measurementInterval (400) have passed since
		// stats.startTime, and marks the result finished.
		senderStats.measurementInterval = 400;
		// Recurses through all descendants into senderStats until the time budget set above runs
		// out.
		calculateSize(senderStats);

		return senderStats;
	}

	private void calculateSize(TransferStats stats) throws FlaggedException {
		// The budget is checked once per folder, before listing. For example, a startTime of 1000
		// and a current time of 1450 give 450, which exceeds 400, so the walk marks the result
		// finished and returns without listing.
		if (Time.millis() - stats.startTime > stats.measurementInterval) {
			stats.finished = true;
			return;
		}

		final ItemEnumerator results = new ItemEnumerator(listChildren(
				isInBin(), true));

		while (results.hasMoreElements()) {
			final ItemWrapper w = results.takeNext();

			try {
				// Entries with type code 19 are neither counted nor descended.
				if (w.getBaseLocation().getTypeCode() == 19) {
					continue;
				}

				final LazyItem n = w.getOrLoadItem();

				// A folder recurses with the same stats and adds one to counter after its subtree;
				// a preview adds one to bytesDone and its size to incomingBytes.
				if (n instanceof ParentItem) {
					// A folder with type code 18 is logged as an error but still descended.
					if (w.getBaseLocation().getTypeCode() == 18) {
						log.error("calculateSize",
								new Exception("Strange key: " + n + ", "
										+ n.reference.getElement() + ", "
										+ w.getBaseLocation()));
					}
					((ParentItem) n).calculateSize(stats);
					stats.counter++;
				} else if (n instanceof PreviewItem) {
					stats.bytesDone++;
					stats.incomingBytes += ((PreviewItem) n).getSizeInBytes();
				}
			} catch (FlaggedException e) {
				// A load failure marks the result finished, yet the loop continues with the next
				// entry.
				stats.finished = true;
			}
		}
	}

	public boolean isInBin() throws FlaggedException {
		// Same as isInTrash; used as the bin and link flag for child queries.
		return isInTrash();
	}

	@Override
	public long getSizeInBytes() throws FlaggedException {
		scheduleRefresh();
		try {
			// Returns the provider's matching child count, the same value countChildren computes.
			return createThumbnailCache().countMatching(isInBin(),
					getListener());
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	public final void deleteChild(ItemWrapper p_item) throws FlaggedException, InterruptedException {
		try {
			// Permanently deletes one child with a no-op listener; AbortException is dropped, so a
			// cancelled delete returns normally.
			processChildren(new NoOpListener(), BinAction.DIRECT,
					ServerClock.currentTime(), false,
					Collections.singletonList(p_item));
		} catch (AbortException e) {
			// Ignore
		}
	}

	public final Transaction moveToBin(ProgressListener callback,
			List<ItemWrapper> list) throws FlaggedException, FacadeBaseException, InterruptedException {
		// Stamps the action with the server clock; returns null when this item is already in the
		// trash, because of processChildren's guard.
		return processChildren(callback, BinAction.MOVE_TO_BIN,
				ServerClock.currentTime(), false, list);
	}

	/**
	 * Perform operations in a fixed order:
	 *
	 * <p>
	 * 1. Delete in bin<br>
	 * 2. Permanently delete<br>
	 * 3. Remove from folder<br>
	 * </p>
	 *
	 */
	@SneakyThrows
	public Transaction processChildren(ProgressListener callback,
			BinAction p_action, long p_clientTimeMillis,
			boolean p_isMerge, List<ItemWrapper> p_locations) throws FlaggedException, AbortException, InterruptedException {
		// Nothing is done, and null is returned, for null or empty input, a NONE action, or a move
		// to the bin from inside the trash.
		if (p_locations == null
				|| p_locations.size() <= 0
				|| p_action == BinAction.NONE
				|| ((p_action == BinAction.MOVE_TO_BIN) && isInTrash())) {
			return null;
		}

		// Keys are sorted into three action lists, link shortcuts are collected separately, and
		// folders are queued for recursion after this loop.
		final ArrayList<ElementKey> delete = new ArrayList<ElementKey>();
		final ArrayList<ElementKey> deleteIn = new ArrayList<ElementKey>();
		final ArrayList<ElementKey> move = new ArrayList<ElementKey>();
		final ArrayList<ElementMetadata> links = new ArrayList<ElementMetadata>();
		final ArrayList<ItemWrapper> recurse = new ArrayList<ItemWrapper>();
		Transaction t = null;

		final ItemEnumerator e = new ItemEnumerator(p_locations);
		FlaggedException exception = null;

		while (e.hasMoreElements()) {
			final ItemWrapper i = e.takeNext();

			// Link entries are not loaded; only their link data goes to the permanent-delete
			// batch.
			if (i instanceof LinkItem) {
				links.add(((ShortcutItem) i).getLinkData());
				continue;
			}

			final BaseItem item = i.getOrLoadItem();

			try {
				// Loads the item with a 20000 limit before deciding its action; shareable nodes
				// are told first that they are about to be deleted.
				item.getChild(20000);
				if (item instanceof ShareableNode) {
					item.fireEvent(ElementEvent.ABOUT_TO_BE_DELETED,
							null);
				}
				BinAction action;

				try {
					// The item may change the requested action. If that fails, DIRECT on an item
					// with no data, and any REMOVE_FROM_BIN, keep the requested action; other
					// failures go to the outer handler.
					action = item.adjustAction(p_action);
				} catch (FlaggedException ex) {
					if ((ex.isNoData() && (p_action == BinAction.DIRECT))
							|| (p_action == BinAction.REMOVE_FROM_BIN)) {
						action = p_action;
					} else {
						throw ex;
					}
				}
				// NONE, or any other result not named below, queues no key.
				final BinAction action2 = resolveAction(p_action, i, action);

				switch (action2) {
				case DIRECT:
					delete.add(i.getRawLocation());
					break;

				case REMOVE_FROM_BIN:
					deleteIn.add(i.getRawLocation());
					break;

				case MOVE_TO_BIN:
					move.add(i.getRawLocation());
					break;

				default:
					break;
				}

				// Every folder is queued for recursion whatever action it got, including NONE.
				if (item instanceof ParentItem) {
					recurse.add(new WrappedItem(this, i.getItemRef()));
					// For shareable folders whose action map reports true, the owner node's group
					// keys, when any exist, go to a LockTargetAction with an empty new-key list.
					// The owner node must be a GroupElement.
					if ((item instanceof ShareableNode)
							&& ((ShareableNode) item).canExport()) {
						List<ElementKey> oldGroups = ((GroupElement) item
								.getOwnerNode().createThumbnailCache())
								.getClearances().getClearanceIds();

						if (oldGroups.size() > 0) {
							new LockTargetAction((EncryptedFolder) item
									.getItemData(),
									new ArrayList<ElementKey>(), oldGroups)
									.activate();
						}
					}
				}
			} catch (FlaggedException ex) {
				// Cancelled items are still removed: from the bin when the request is
				// REMOVE_FROM_BIN, otherwise permanently. Any other failure is kept, with a later
				// one replacing an earlier one, and thrown after all batches run.
				if (ex.isCancelled()) {
					if ((p_action == BinAction.REMOVE_FROM_BIN)) {
						deleteIn.add(i.getRawLocation());
					} else {
						delete.add(i.getRawLocation());
					}
				} else {
					exception = ex;
				}
			}
		}
		// Each queued folder is loaded and activated with a 20000 limit, then its own children are
		// processed with its adjusted action. Children are listed with the flag false for
		// MOVE_TO_BIN and true otherwise.
		for (final ItemWrapper i : recurse) {
			try {
				final ParentItem item = (ParentItem) i.getOrLoadItem();

				item.getChildItem(20000).createThumbnailCache()
						.activateAt(20000);
				final BinAction action = resolveAction(p_action, i,
						item.adjustAction(p_action));
				final Transaction t2 = item.processChildren(callback,
						action, p_clientTimeMillis, p_isMerge,
						item.getChildren(
								(BinAction.MOVE_TO_BIN != action), false));

				// A child's transaction becomes the result unless the top-level action is
				// REMOVE_FROM_BIN.
				if ((t2 != null) && (p_action != BinAction.REMOVE_FROM_BIN)) {
					t = t2;
				}
			} catch (FlaggedException ex) {
				// Fatal or cancelled failures skip that folder; any other failure ends the call
				// before this level sends a batch.
				if (ex.isFatal() || ex.isCancelled()) {
					continue;
				}
				throw ex;
			} catch (GeneralException ex) {
				throw new FlaggedException(ex);
			}
		}
		if (callback != null) {
			// Progress is reported with the input count and marked complete before the batches
			// below run.
			callback.onProgress(p_locations.size());
			Messages.translate("MParent.DeletingItems",
					p_locations.size(), getNameText(false));
			callback.onComplete();
		}

		// Each batch receives the running result, so t ends as the latest transaction that
		// processBatch kept.
		t = processBatch(t, callback, move, new ArrayList<ElementMetadata>(),
				BinAction.MOVE_TO_BIN, p_clientTimeMillis, p_isMerge);
		t = processBatch(t, callback, delete, links, BinAction.DIRECT,
				p_clientTimeMillis, p_isMerge);
		t = processBatch(t, callback, deleteIn, new ArrayList<ElementMetadata>(),
				BinAction.REMOVE_FROM_BIN, p_clientTimeMillis, p_isMerge);

		// A non-cancel failure from the first loop surfaces only now, after every other item was
		// processed.
		if (exception != null) {
			throw exception;
		}
		return t;
	}

	protected BinAction resolveAction(BinAction p_action,
			final ItemWrapper i, final BinAction action) throws FlaggedException {
		// Turns NONE into DIRECT only when removing from the bin while this item is in the trash,
		// its node is not a business group, and the key is not among the node's slots. Otherwise
		// the adjusted action stands.
		return ((p_action == BinAction.REMOVE_FROM_BIN)
				&& (action == BinAction.NONE) && !createThumbnailCache()
				.isBusinessGroup()
				&& !createThumbnailCache().getSlots().contains(
						i.getRawLocation()) && isInTrash()) ? BinAction.DIRECT
				: action;
	}

	/**
	 * Process max 1000 keys at a time.
	 *
	 */
	@lombok.SneakyThrows(app.codec2.TaskAbortedException.class)
	protected Transaction processBatch(Transaction t, ProgressListener callback,
			List<ElementKey> delete,
			ArrayList<ElementMetadata> links, BinAction action,
			long clientTimeMillis, boolean isMerge) throws FlaggedException, FacadeBaseException, InterruptedException {
		// Splits off 1000 keys per pass: for example, 2500 keys run as 1000, then 1000, then the
		// last 500 below. Split chunks carry no links; all links go with the final remainder.
		while (delete.size() > 1000) {
			List<ElementKey> sublist = delete.subList(0, 1000);

			// Both lists are subList views of the caller's list, so that list must not be
			// structurally changed while they are in use.
			delete = delete.subList(1000, delete.size());
			Transaction t2 = processBatch(t, callback, sublist,
					new ArrayList<ElementMetadata>(), action, clientTimeMillis,
					isMerge);

			// For REMOVE_FROM_BIN, chunk transactions never replace the running result.
			if (action != BinAction.REMOVE_FROM_BIN) {
				t = t2;
			}
		}
		if (callback != null) {
			callback.onComplete();
		}
		// Empty key and link lists send nothing and return t unchanged.
		if ((delete.size() > 0) || (links.size() > 0)) {
			Transaction t2 = executeAction(delete
					.toArray(new ElementKey[0]), links
					.toArray(new ElementMetadata[0]), action,
					clientTimeMillis);

			if (t2 != null) {
				try {
					// A silent abort while settling is tolerated.
					t2.awaitSettled();
				} catch (SilentAbortException e) {
					// Ignore
				}
				// Bin removals wait for commit and leave t unchanged. With debugTrace every other
				// action also waits for commit; otherwise a merge with a callback waits until the
				// session's meta executor is below 10.
				if (action == BinAction.REMOVE_FROM_BIN) {
					t2.awaitCommitted();
				} else if (Flags.debugTrace) {
					t2.awaitCommitted();
					t = t2;
				} else {
					if ((callback != null) && isMerge) {
						t2.getSession().getMetaExecutor().waitUntilBelow(10);
					}
					t = t2;
				}
			}
		}
		return t;
	}

	protected Transaction executeAction(ElementKey[] posix,
			ElementMetadata[] links, BinAction action, long p_clientTimeMillis)
			throws FlaggedException, FacadeBaseException, InterruptedException {
		Transaction t = null;

		// Nothing is created when both arrays are empty, so null is returned.
		if (!(links.length == 0 && posix.length == 0)) {
			switch (action) {
			case REMOVE_FROM_BIN: // remove from folder
				try {
					assert links.length == 0;

					// The removal runs against the owner node's recycle bin, which is loaded first.
					// Bin access failures are rethrown unchecked.
					final RecycleBin bin = getOwnerNode().getRecycleBin();
					bin.getChildItem(0);
					// Postings for these keys are removed between the bin's source node and this
					// item's node.
					t = new RemovePostingsTransaction(bin.getSourceNode(),
							createThumbnailCache(), posix);

					t.activate();
				} catch (NodeAccessException e) {
					throw new BaseRuntimeException(e);
				}
				break;

			case DIRECT: // permanent delete
				try {
					// Keys and links are deleted permanently together in one LinkTransaction.
					t = new LinkTransaction(createThumbnailCache(), posix, links);
					t.activate();
				} catch (ElementException e) {
					throw ExceptionMapper.toBackendError(e);
				}
				break;

			case MOVE_TO_BIN: // delete in bin
				assert (links.length == 0);

				// Inside the trash a move to the bin creates nothing, so null is returned.
				if (!isInTrash()) {
					try {
						t = TrashTransaction.createTrash(createThumbnailCache(),
								p_clientTimeMillis, posix);
						t.activate();
					} catch (ElementException e) {
						throw ExceptionMapper.toBackendError(e);
					}
				}
				break;

			default:
				// NONE, or any other action reaching this point, throws unchecked.
				throw new BaseRuntimeException();
			}
		}
		return t;
	}

	@SneakyThrows({FacadeBaseException.class, InterruptedException.class})
	public void performOpen(final BaseItem p_source, FileName p_target,
			Stage stage) throws QuotaExceededException, FacadeException,
			FlaggedException {
		try {
			// Builds a move or copy of the source into this node under the target name.
			Transaction t = new MoveCopyTransaction(p_source.getDescriptor(),
					p_source.reference.getElement(), createThumbnailCache(),
					p_target);

			// When metadata is enabled, the source is a visible preview, and the target name's
			// type passes isValidLevel while the source name's type does not, the move is run to
			// EXECUTE first. The requested stage then goes to a SetAttachmentsTransaction fed by a
			// preview stream.
			if (app.upload3.AddFileTransaction.isMetadataEnabled()
					&& (p_source instanceof PreviewItem)
					&& p_source.isVisible()
					&& app.upload3.AddFileTransaction.isValidLevel(FileTypes
							.typeOf(p_target))
					&& !app.upload3.AddFileTransaction.isValidLevel(FileTypes
							.typeOf(p_source.getName()))) {
				LookupCallback previewStream = new LookupCallback(
						(PreviewItem) p_source);

				t.handleStage(Stage.EXECUTE);
				t = SetAttachmentsTransaction.create(getOwnerNode()
						.openSession(), (VersionedEntry) p_source
						.getItemData(), previewStream);
			}
			t.handleStage(stage);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}

	public LazyItem findChild(ElementKey key) throws FlaggedException {
		// Resolves the key relative to the backing node through the context.
		return context.getEntryPair(createThumbnailCache(), key);
	}

	/**
	 * Restores the given items in one transaction and, if requested, recurses
	 * into the restored folders.
	 *
	 */
	@SneakyThrows(FacadeBaseException.class)
	public final void restoreItems(boolean isLink, Collection<ItemWrapper> toRestore)
			throws FlaggedException, InterruptedException {
		assert !isInTrash();

		// All wrappers are loaded before their locations are collected; one restore transaction is
		// then activated and awaited.
		if (toRestore.size() > 0) {
			ItemWrapper.loadAll(toRestore);
			final Transaction tx;
			
			try {
				tx = TrashTransaction.createRestore(createThumbnailCache(),
					ItemWrapper.getLocations(toRestore));
			} catch (ElementException e) {
				throw ExceptionMapper.toBackendError(e);
			}
			tx.activate();

			tx.awaitSettled();

			// With isLink, each restored item whose key reports isTypeN restores its own listed
			// children the same way, depth first.
			if (isLink) {
				for (final ItemWrapper item : toRestore) {
					if (item.getRawLocation().isTypeN()) {
						ParentItem folder = (ParentItem) item.getOrLoadItem();

						folder.restoreItems(true, folder.listChildren(true, false));
					}
				}
			}
		}

		// Runs after any restore and recursion; only shareable nodes receive RESTORED, carrying
		// their data.
		for (final ItemWrapper item : toRestore) {
			BaseItem restored = item.getOrLoadItem();

			if (restored instanceof ShareableNode) {
				restored.fireEvent(ElementEvent.RESTORED, restored.getItemData());
			}
		}
	}
}
