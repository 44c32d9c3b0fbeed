/*
 * The item for the trash bin. Permission checks and size come from the wrapped entity RecycleBin,
 * and its name is a translated message. Emptying goes through moveToBin, which collects the
 * children and passes them to processChildren. That method groups the keys by parent item and
 * removes them with RemovePostingsTransaction in chunks of up to 200. Several bin-action hooks
 * return fixed values or throw, and only REMOVE_FROM_BIN is asserted as an action.
 */
package app.item;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.KeyPair;
import app.access.Privilege;
import app.entity2.FileNode;
import app.error.FlaggedException;
import app.fault.FacadeBaseException;
import app.events.ProgressListener;
import app.node.ClientContext;
import app.queue.Transaction;
import app.resources.Messages;
import app.status.ExceptionMapper;
import app.transaction3.RemovePostingsTransaction;
import app.wrapper.ItemWrapper;
import codec.ServerClock;
import download.BinAction;
import download.ItemEnumerator;
import download.TransferStats;
import errors.ElementException;
import flags.Flags;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.SneakyThrows;
import protocol.BaseRuntimeException;

public class RecycleBin extends ShareableNode {
	
	public RecycleBin(ClientContext context, KeyPair reference) {
		super(context, reference);
	}

	public final app.entity2.RecycleBin getSourceNode() throws FlaggedException {
		return (app.entity2.RecycleBin)super.getElement();
	}

	/**
	 * Looks the child up through the context's folder pair for this bin's descriptor and the given
	 * key, cast to BaseItem.
	 */
	public final LazyItem findChild(ElementKey key) {
		return (BaseItem)context.getFolderPair(getDescriptor(), key);
	}

	public final boolean isInBin() {
		return true;
	}

	/**
	 * The assertion requires the inherited answer to be false, and that same answer is returned.
	 */
	public final boolean isInTrash() throws FlaggedException {
		final boolean inRoot = super.isInTrash();
		
		assert !inRoot : this;
		
		return inRoot;
	}
	
	public final boolean isReady() {
		return false;
	}
	
	public final AccessLevel getPermission() {
		return AccessLevel.RECYCLE;
	}
	
	/**
	 * Write access follows the bin entity's access level; element errors are mapped to backend
	 * errors.
	 */
	public final boolean canWriteBin() throws FlaggedException {
		try {
			return getSourceNode().getAccessLevel().allows(Privilege.WRITE);
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		}
	}
	
	/**
	 * Only EDIT_ELEMENT and DELETE_ANY_COMMENTS are checked against the bin entity's level; every
	 * other privilege uses the inherited check.
	 */
	public final boolean hasPermission(Privilege privilege) throws FlaggedException {
		if (privilege == Privilege.EDIT_ELEMENT || privilege == Privilege.DELETE_ANY_COMMENTS) {
			try {
				return getSourceNode().getAccessLevel().allows(privilege);
			} catch (ElementException e) {
				throw ExceptionMapper.toBackendError(e);
			}
		} else {
			return super.hasPermission(privilege);
		}
	}
	
	public final boolean canRemove() {
		throw new BaseRuntimeException();
	}
	
	public final boolean isThumbnailStale() {
		return false;
	}
	
	/**
	 * The caller's action is used unchanged, whatever the result and item are.
	 */
	protected final BinAction resolveAction(BinAction result, ItemWrapper item, BinAction caller) {
		return caller;
	}

	protected final Transaction applyBinAction(ElementKey[] keys, ElementMetadata[] metadata, BinAction action, long moveTime) {
		assert action == BinAction.REMOVE_FROM_BIN;
		
		throw new RuntimeException();
	}

	protected final Transaction processBatch(Transaction resultSet, ProgressListener operator, List<ElementKey> elems, ArrayList<ElementMetadata> store, BinAction action, long moveTime, boolean async) {
		return null;
	}
	
	@SneakyThrows({FacadeBaseException.class, InterruptedException.class})
	public final Transaction processChildren(ProgressListener listener, BinAction action, long moveTime, boolean async, List<ItemWrapper> elements) throws FlaggedException {
		assert action == BinAction.REMOVE_FROM_BIN : action;
		
		// The inherited processing runs first, then each parent group is removed below.
		super.processChildren(listener, action, moveTime, async, elements);
		
		for (Map.Entry<ParentItem, ArrayList<ElementKey>> entry : groupByParent(elements).entrySet()) {
			List<ElementKey> rkeys = entry.getValue();
			
			// remove in chunks of at most 200 keys
			while (!rkeys.isEmpty()) {
				List<ElementKey> currEntries, remainingEntries;
				
				// Example: 450 keys give chunks of 200, 200 and 50. Exactly 200 keys take the else
				// branch, giving one chunk of 200 and an empty remainder that ends the loop.
				if (rkeys.size() < 200) {
					currEntries = rkeys;
					remainingEntries = Collections.emptyList();
				} else {
					currEntries = rkeys.subList(0, 200);
					remainingEntries = rkeys.subList(200, rkeys.size());
				}

				// Items whose parent could not be read are grouped under null and get no thumbnail
				// cache container.
				FileNode container = entry.getKey() != null ? entry.getKey().createThumbnailCache() : null;
				
				RemovePostingsTransaction rpt = new RemovePostingsTransaction(getSourceNode(), container, currEntries.toArray(new ElementKey[currEntries.size()]));
				
				// Activation happens before the branch, so in both modes the chunk has already
				// started.
				rpt.activate();
				
				// With debug tracing on, each chunk is finished before the next starts. Otherwise
				// chunks run concurrently, each waiting until the session backlog is at most 10.
				if (Flags.debugTrace) {
					rpt.awaitSettled();
				} else {
					rpt.ensureCallback();
					
					rpt.getSession().getMetaExecutor().waitUntilBelow(10);
				}
				
				rkeys = remainingEntries;
			}
		}
		
		// Returns null; the removal transactions are not passed back to the caller.
		return null;
	}
	
	@SneakyThrows
	private static void addToGroup(HashMap<ParentItem, ArrayList<ElementKey>> result, BaseItem item) {
		// If reading the parent fails fatally, the item is filed under a null parent. A non-fatal
		// failure is rethrown unchecked through SneakyThrows.
		ParentItem parent;
		
		try {
			parent = item.getParentItem();
		} catch (FlaggedException e) {
			if (!e.isFatal()) {
				throw e;
			}
			
			parent = null;
		}
		
		ArrayList<ElementKey> keys = result.get(parent);
		
		if (keys == null) {
			keys = new ArrayList<ElementKey>();
			
			result.put(parent, keys);
		}
		
		// Only the element key is stored; HashMap accepts the null parent as a key.
		keys.add(item.reference.getElement());
	}
	
	@SneakyThrows
	private static HashMap<ParentItem, ArrayList<ElementKey>> groupByParent(List<ItemWrapper> elements) {
		HashMap<ParentItem, ArrayList<ElementKey>> result = new HashMap<ParentItem, ArrayList<ElementKey>>();
		ItemEnumerator enumerator = new ItemEnumerator(elements);
		
		while (enumerator.hasMoreElements()) {
			ItemWrapper proxy = enumerator.takeNext();
			
			try {
				BaseItem item = proxy.getOrLoadItem();
				
				// Asking for child 0 makes the item load. If that load is cancelled, the item is
				// still grouped; any other failure aborts the whole grouping.
				item.getChild(0);
				
				addToGroup(result, item);
			} catch (FlaggedException x) {
				if (x.isCancelled()) {
					addToGroup(result, proxy.getOrLoadItem());
				} else {
					throw x;
				}
			}
		}
		
		return result;
	}

	public final ElementKey getItemPath() {
		return reference.getElement();
	}

	public final String getNameText(boolean concrete) {
		// A fixed translated label, the same whatever the concrete flag is.
		return Messages.translate("MRecycleBin.Trash");
	}

	public final long getSizeInBytes() throws FlaggedException {
		try {
			// The size is whatever the bin entity's fetchRecord returns.
			return getSourceNode().fetchRecord();
		} catch (ElementException e) {
			throw ExceptionMapper.toBackendError(e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is wrapped in a
			// FlaggedException.
			Thread.currentThread().interrupt();
			
			throw new FlaggedException(e);
		}
	}
	
	public final TransferStats createItemInfo() throws FlaggedException {
		// Pairs the total size with the entity's deleted-byte count.
		return new TransferStats(getSizeInBytes(), getSourceNode().getDeletedBytes());
	}
	
	public final void moveToBin() throws FlaggedException {
		// One server timestamp serves as the move time for every child, and processing is asked to
		// run asynchronously.
		final long when = ServerClock.currentTime();
		final List<ItemWrapper> elements = getChildren(true, false);
		
		processChildren(null, BinAction.REMOVE_FROM_BIN, when, true, elements);
	}
	
}
