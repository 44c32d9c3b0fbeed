/*
 * The root of the item tree, backed by a GroupRoom. Its children wrap the room's member ids,
 * getAllElements wraps its access-list grants, and its pending members are the guests that
 * OrphanCleaner checks. Child access needs the session user key to differ from the default key.
 * The owner GroupItem is cached until an element event with a null source clears it. Processing
 * children accepts only BlobLossItem wrappers, and opening throws.
 */
package app.item;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.access.SharingLevel;
import app.entity.Element;
import app.error.FlaggedException;
import app.event.Stage;
import app.events.ProgressListener;
import app.fault.FacadeException;
import app.keys.KeyGrant;
import app.meta.api.MetaProvider;
import app.node.ClientContext;
import app.queue.Transaction;
import app.resources.Messages;
import app.security.KeysetName;
import app.wrapper.BlobLossItem;
import app.wrapper.ItemWrapper;
import app.wrapper.WrappedItem;
import clearance2.GroupRoom;
import download.BinAction;
import grants.GrantBinding;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import lombok.SneakyThrows;
import messaging.delivery.Delivery;
import app.lock.request.SerializableSignature;

public class RootContainer extends ParentItem {
	private GroupItem ownerCache;

	public RootContainer(ClientContext factory, GroupRoom reference) {
		super(factory, reference.getKeyPair());
		
		// The room is asserted readable before it is passed to elementUpdated, as if it had just
		// arrived.
		assert reference.isReadable();
		
		elementUpdated(reference);
	}

	public final GroupRoom getGroupRoom() throws FlaggedException {
		return (GroupRoom)super.getElement();
	}
	
	/**
	 * Gets the inherited owner node and casts it to Workspace.
	 */
	public final Workspace getWorkspace() {
		return (Workspace)super.getOwnerNode();
	}
	
	public final FileName getName() {
		return FileName.EMPTY;
	}
	
	public final void onElementEvent(Element source, ElementEvent event, Object data) {
		super.onElementEvent(source, event, data);
		
		// A null source clears the cached owner, so the next getCachedOwner asks the workspace
		// again.
		if (source == null) {
	    	ownerCache = null;
		}
	}

	/**
	 * Computed from the workspace on first use and reused until onElementEvent clears it.
	 */
	public final GroupItem getCachedOwner() throws FlaggedException {
		if (ownerCache == null) {
			ownerCache = getWorkspace().getOwnerElement();
		}
		
		return ownerCache;
	}

	protected final List<ItemWrapper> wrapChildren(Collection<ElementKey> source) {
		List<ItemWrapper> result = new ArrayList<ItemWrapper>(source.size());
		
		for (ElementKey id : source) {
			// Every id is asserted to be type G, and each becomes a WrappedItem with a new
			// KeyPair.
			assert id.isTypeG() : id;
			
			result.add(new WrappedItem(this, new KeyPair(id)));
		}
		
		return result;
	}

	public final SharingLevel getContainer() {
		return SharingLevel.PRIVATE;
	}

	public final byte getStatusFlags() {
		return 11;
	}

	public final ParentItem getParentItem() {
		return this;
	}

	public final boolean isFolder() {
		return false;
	}
	
	public final ArrayList<ItemWrapper> getAllElements() throws FlaggedException {
		// One WrappedItem for each access-list grant, built from the grant's public key and a
		// GrantBinding.
		Collection<KeyGrant> tells = getGroupRoom().getAccessList().getEntries();
		ArrayList<ItemWrapper> result = new ArrayList<ItemWrapper>(tells.size());
		
		for (KeyGrant tell : tells) {
			GrantBinding binding = new GrantBinding(tell);
			WrappedItem capsule = new WrappedItem(this, tell.getPublicKey(), binding);
			
			result.add(capsule);
		}
		
		return result;
	}
	
	public final List<ItemWrapper> getChildren() throws FlaggedException {
		return loadChildren();
	}

	private List<ItemWrapper> loadChildren() throws FlaggedException {
		Collection<ElementKey> roster = getGroupRoom().getAllMemberIdSet();
		List<ItemWrapper> result = new ArrayList<ItemWrapper>(roster.size());
		
		for (ElementKey memberID : roster) {
			try {
				// Only members with type code 12 are preloaded: their OwnedNode is fetched and
				// isKeyed is called. Any FlaggedException is swallowed, and the member is still
				// wrapped below.
				if (memberID.getTypeCode() != 36 && memberID.getTypeCode() == 12) {
					OwnedNode workingTables = (OwnedNode)context.getFolder(memberID);
					
					workingTables.isKeyed();
				}
			} catch (FlaggedException e) {
			}
			
			KeyPair reference = new KeyPair(memberID);
			WrappedItem child = new WrappedItem(this, reference);
			
			result.add(child);
		}
		
		return result;
	}
	
	@SneakyThrows
	public final Transaction processChildren(ProgressListener listener, BinAction action, long moveTime, boolean async, List<ItemWrapper> elements) {
		// The first element that is not a BlobLossItem throws FacadeException, after any earlier
		// blob-loss items have already been handled.
		for (ItemWrapper child : elements) {
			if (child instanceof BlobLossItem) {
				((BlobLossItem)child).handleBlobLoss();
			} else {
				throw new FacadeException();
			}
		}
		
		return null;
	}

	public final void performOpen(BaseItem doc, FileName title, Stage stage) throws FacadeException {
		throw new FacadeException();
	}

	public final KeysetName getKey() {
		return null;
	}

	@SneakyThrows
	private synchronized ParentItem getChildLocked(int index) {
		if (isLoggedIn()) {
			return super.getChildItem(index);
		} else {
			throw new FlaggedException(Messages.translate("MRoot.LoggedIn"));
		}
	}
	
	private boolean isLoggedIn() {
		// Logged in means the backend user key is not the default key.
		return !getDescriptor().isDefaultKey();
	}

	public final ElementKey getDescriptor() {
		// The descriptor is the backend's user key, not the room's own key.
		return context.getBackend().getUserKey();
	}

	public final synchronized ParentItem getChildItem(int index) {
		return getChildLocked(index);
	}

	public final LazyItem findChild(ElementKey source) {
		return context.getFolder(source);
	}

	public final boolean isOfflineAvailable() {
		return false;
	}
	
	public final boolean isThumbnailStale() {
		return true;
	}
	
	public final SerializableSignature getTransport() throws FlaggedException {
		return getGroupRoom().getTransport();
	}
	
	public final Collection<ElementKey> getMembers() throws FlaggedException {
		return getGroupRoom().getAccessMembers();
	}
	
	public final Collection<ElementKey> getPeers() throws FlaggedException {
		return getGroupRoom().getAllMemberIdSet();
	}
	
	public final Collection<ElementKey> getGuests() throws FlaggedException {
		return getGroupRoom().getPendingMembers();
	}
	
	public final boolean isMember(ElementKey id) throws FlaggedException {
		// Only type C or type 35 ids are asserted valid. A logged-out session answers false
		// without asking the room; otherwise the room's read check decides.
		assert id.isTypeC() || id.isType35() : "notion of membership does not make sense for " + id;
		
		if (!isLoggedIn()) {
			return false;
		}
		
		return getGroupRoom().canRead(id);
	}
	
	public final boolean hasClearanceFor(ElementKey id, ElementKey requester) {
		boolean result;
		
		try {
			// Any exception from the clearance check is logged and treated as no clearance.
			result = getGroupRoom().getExtraSet().checkClearance(getGroupRoom().getSession().getMetaProvider(), getGroupRoom(), id, requester);
		} catch (Exception x) {
			log.error("unexpected error in hasGroupClearanceFor ", x);
			
			result = false;
		}
		
		return result;
	}

	public final void requestElement(MetaProvider resolver, Delivery policy) {
		// Does nothing unless shouldRefresh allows a refresh and a reference is set; otherwise it
		// requests metadata with this item as the callback.
		if (!shouldRefresh()) {
			return;
		}
		
		// Read once into a local, so the null check and the request see the same value.
		KeyPair reference = this.reference;
		
		if (reference == null) {
			return;
		}
		
		context.getBackend().getMetaProvider().requestMetaWithCallback(policy, reference, this);
	}

	public final void scheduleCleanup() {
		// Hands an OrphanCleaner to the backend task executor, so the caller does not wait for its
		// child loads.
		context.getBackend().getTaskExecutor().execute(new OrphanCleaner(this));
	}

	/** The root key of the session this container shows. */
	public final ElementKey getRootKey() {
		return context.getBackend().getRootKey();
	}

	/** The session's user. */
	public final ElementKey getUserId() {
		return context.getBackend().getOwnerKey();
	}
}
