/*
 * Tracks who an element is shared with and pushes sharing changes out, treating the root key
 * separately: root sharing lives in one SharingRegistry, and every other node gets a
 * NodeSharingState created on first use. updateFolder, updateCategory and shareWith work out the
 * receivers to add. The two update methods first call notifyRemoved to unshare entries that
 * vanished since the previous update, then hand the receivers to propagate. propagate shares root
 * changes directly and starts a PropagationTask for other nodes. Member links and folder clearance
 * lists are cached so findEntry and findEntries can match clearance entries to members, and
 * onEvent fills those caches from the event bus.
 */
package sharing;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.KeyedChild;
import app.codec2.IndexPair;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.SecureElement;
import app.meta.api.MetaProvider;
import app.metadata.FolderIndex;
import collections.CacheMap;
import clearance.ClearanceClimber;
import clearance2.GroupRoom;
import errors.ElementException;
import events2.EventCallback;
import events2.EventManager;
import security.clearance.FriendCategory;
import security.clearance.FriendEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class ClearanceManager implements EventCallback{
	
	/**
	 * Latest category per owner key; written by updateCategory and onEvent, both under this map's
	 * own lock.
	 */
	private final Map<ElementKey, FriendCategory> clearances = new CacheMap<>();
	/**
	 * Friends of the last category per owner, kept so the next update can tell which friends were
	 * dropped.
	 */
	private final Map<ElementKey, Collection<FriendEntry>> clearanceLists = new CacheMap<>();
	/**
	 * Entries of the last update per folder, kept for the same diff in updateFolder.
	 */
	private final Map<ElementKey, Collection<FriendEntry>> folderClearances = new CacheMap<>();
	private final Map<ElementKey, ClearanceList> folders = new HashMap<>();
	/**
	 * Holds only members whose member id is the root key, guarded by its own lock.
	 */
	private final Set<KeyedChild> members = new HashSet<>();
	private final EventManager eventBus;
	private MetaProvider context;
	private final Executor executor;
	private final Map<ElementKey, NodeSharingState> nodeStates;
	private final ElementKey rootId;
	private SharingRegistry rootState;
	
	public ClearanceManager(MetaProvider context, EventManager eventBus, Executor executor, final ElementKey rootId){
		this.eventBus = eventBus;
		this.context = context;
		this.executor = executor;
		nodeStates = new CacheMap<>();
		this.rootId = rootId;
		this.rootState = new SharingRegistry(eventBus, context);
		// Registration happens in the constructor, so events can arrive as soon as it returns.
		eventBus.setTertiaryCallback(this);
	}
	
	public final void updateFolder(ElementKey folderId, security.clearance.ClearanceList list, FolderIndex index, NodeCallback callback) {
		// A null index resolves against an empty folder array rather than failing.
		final Collection<FriendEntry> clearances = list.entriesFor(index == null ? new ElementKey[0] : index.getFolders());
		final Collection<FriendEntry> prev = folderClearances.put(folderId, clearances);
		// This runs before propagate so receivers missing from the new list are unshared; entries
		// still present are left alone.
		notifyRemoved(folderId, list.getOwner(), prev, clearances);
		propagate(folderId, new KeyPair(folderId, list.getOwner()), callback, clearances);
	}
	
	public final void updateCategory(FriendCategory category, NodeCallback callback){
		Collection<FriendEntry> prev;
		
		// notifyRemoved also runs inside this lock, so the stored previous friends and the
		// unshares belong to the same update.
		synchronized (clearances){
			clearances.put(category.getOwner(), category);
			prev = clearanceLists.put(category.getOwner(), category.getFriends());
			notifyRemoved(category.getUser(), category.getOwner(), prev, category.getFriends());
		}
		
		propagate(category.getUser(), category.getPair(), callback, category.getFriends());
	}
	
	private void propagate(ElementKey nodeId, KeyPair rights, NodeCallback callback, Collection<FriendEntry> clearances){
		// The root skips the task: sharing is applied at once on the calling thread and the
		// callback fires right after.
		if (nodeId.equals(rootId)){
			rootState.share(context, nodeId, rights, clearances);
			if (callback != null) callback.complete(rights.getElement());
		} else new PropagationTask(rights, nodeState(nodeId), nodeId, clearances, callback, executor).start(context);
	}
	
	public final synchronized NodeSharingState nodeState(ElementKey key) {
		NodeSharingState state = nodeStates.get(key);
		if (state == null){
			state = new NodeSharingState(eventBus);
			nodeStates.put(key, state);
		}
		return state;
	}
	
	public final ElementKey getRootId(){
		return rootId;
	}
	
	/**
	 * Shares an item with specified recipients
	 *
	 * @param nodeId elements identifier
	 * @param sharedReceivers list of recipients to share with
	 * @param callback notified when the sharing is done, may be null
	 */
	public final void shareWith(ElementKey nodeId, Collection<ElementKey> sharedReceivers, NodeCallback callback) {
		List<FriendEntry> notShared = new ArrayList<>(sharedReceivers.size());
		
		// For the root, each receiver's shared pairs are read from the registry, and only
		// receivers holding no BLANK pair are shared again.
		if (nodeId.equals(rootId)){
			final SharingRegistry state = rootState;
			
			for (ElementKey receiver : sharedReceivers) {
					// set by the callback when the receiver already holds the blank pair
					boolean[] found = new boolean[1];
					
					state.forEachShared(receiver, new FoundFlagCallback(found));
					
					if (!found[0]) notShared.add(new FriendEntry(receiver));
			}
			
			if (!notShared.isEmpty()) state.share(context, nodeId, KeyPair.BLANK, notShared);
			
			if (callback != null) callback.complete(ElementKey.FIRST_KEY);
		} else {
			final NodeSharingState state = nodeState(nodeId);
			
			// Receivers that already hold an exact entry are skipped; if none remain, the callback
			// fires at once and no task starts.
			for (ElementKey receiver : sharedReceivers) {
				if (!state.isExact(receiver)) notShared.add(new FriendEntry(receiver));
			}
			
			if (notShared.isEmpty()){
				if (callback != null) callback.complete(ElementKey.FIRST_KEY);
			} 
			 else new PropagationTask(KeyPair.BLANK, state, nodeId, notShared, callback, executor).start(context);
		}
	}
	
	private void notifyRemoved(ElementKey owned, ElementKey owner, Collection<FriendEntry> prev, Collection<FriendEntry> clearances){
		// Nothing was stored before, so there is nothing to unshare.
		if (prev == null || prev.isEmpty()) return;
		
		if (owned.equals(rootId)){
			synchronized (this){
			final SharingRegistry state = rootState;
			for (FriendEntry entry: prev){
				if (!clearances.contains(entry))
					state.unshare(owned, entry.getUser(), new KeyPair(owned, owner));
			}}
		} else {
			synchronized (this){
			final NodeSharingState state = nodeStates.get(owned);
			// A missing state is not created here, since a node never tracked has nothing to
			// unshare.
			if (state != null)
			for (FriendEntry entry: prev){
				if (!clearances.contains(entry))
					state.unshare(owned, entry, new KeyPair(owned, owner));
			}}
		}
	}
	
	/**
	 * Label item as no more shared with the given receivers
	 *
	 * @param nodeId          elements identifier
	 * @param sharedReceivers list of shared with
	 */
	public final void unshareAll(ElementKey nodeId, List<ElementKey> sharedReceivers){
		if (nodeId.equals(rootId)){
		synchronized (this){
			final SharingRegistry state = rootState;
			for (ElementKey sharer : sharedReceivers) state.unshare(nodeId, sharer, KeyPair.BLANK);
		}} else {
		synchronized (this){
			final NodeSharingState state = nodeStates.get(nodeId);
			if (state != null)
			for (ElementKey sharer : sharedReceivers) state.unshare(nodeId, new FriendEntry(sharer), KeyPair.BLANK);
		}}
	}
	
	public final synchronized void resetNode(ElementKey nodeId) {
		// The root gets a fresh empty registry; other nodes lose their state, and the next
		// nodeState call creates an empty one.
		if (nodeId.equals(rootId)) rootState = new SharingRegistry(eventBus, context);
		else nodeStates.remove(nodeId);
	}
	
	public final SharingRegistry getRootState(){
		return rootState;
	}
	
	public final boolean canAccess(GroupRoom room, ElementKey[] targets) throws ElementException, InterruptedException{
		boolean access = true;
		assert targets[0].getType() == 11;
		
		// Access is granted without checks when only one target is given or the first target is
		// the room's user. Otherwise the first target's metadata is fetched and activated, and
		// access needs a later target with slots in the first target's node state; e.g. targets
		// {A, B, C} pass if B or C has slots under A.
		if (targets.length != 1 && !targets[0].equals(room.getUser())){
			((SecureElement)room.getMetaProvider().requestMetaSync(null, new KeyPair(targets[0]), true)).activateDefault();
			
			final NodeSharingState nodeClearances = nodeState(targets[0]);
			access = false;
			for (int i = 1; i < targets.length; i++)
				if (nodeClearances.hasSlots(targets[i])) {
					access = true;
					break;
				}
		}
		
		return access;
	}
	
	public final Collection<KeyPair> getSharers(BaseEntry node){
		final Collection<KeyPair> shareRights;
		// Root sharers come from the registry; for other nodes this returns the rights of the
		// grant keyed by the node's owner, or null when there is none. Calling nodeState creates
		// an empty state as a side effect.
		if (node.getUser().equals(rootId)) shareRights = rootState.getSharers(node.getOwner());
		else {
			final GrantEntry grant = nodeState(node.getUser()).getGrant(node.getOwner());
			shareRights = grant == null ? null : grant.rights;
		}
		return shareRights;
	}
	
	/**
	 * Add the member to the map for future lookup if it belongs to the root node
	 */
	public final void addMember(KeyedChild member){
		// Members of other nodes are ignored, so findEntry and findEntries only match root
		// members.
		if (member.getMemberId().equals(rootId))
			synchronized (members){
				members.add(member);
			}
	}
	
	/** A member link that was removed no longer opens folders. */
	public final void applyRemoval(KeyedChild member){
		synchronized (members){
			members.remove(member);
		}
	}
	
	public final IndexPair<ClearanceEntry, KeyedChild> findEntry(ClearanceEntry[] record){
		ClearanceEntry bestEntry = null;
		KeyedChild bestMember = null;
		
		// Each entry is tested against each member whose owner or node key equals the entry owner.
		// The first match is taken, a later writable match always replaces it, and a later
		// readable match replaces it only while the best is not readable. E.g. readable R then
		// writable W gives W, while an entry neither writable nor readable never replaces a match.
		// Returns null if no member matched.
		for (ClearanceEntry entry: record){
			synchronized (members){
				for (KeyedChild member: members){
					if (entry.getOwner().equals(member.getOwner()) || entry.getOwner().equals(member.getNodeKey())){
						// Take it if no candidate was found yet, if it is writable, or if it is readable and the candidate is not
						if (bestMember == null || entry.getWritable() || (entry.getReadable() && (bestEntry == null || !bestEntry.getReadable()))){
							bestEntry = entry;
							bestMember = member;
						}
					}
				}
			}
		}
		
		return bestMember != null ? new IndexPair<>(bestEntry, bestMember) : null;
	}
	
	public final List<IndexPair<ClearanceEntry, KeyedChild>> findEntries(ClearanceList record){
		final List<IndexPair<ClearanceEntry, KeyedChild>> pairs = new ArrayList<>();
		
		// Adds one pair for each writable entry and matching member, so an entry matching two
		// members appears twice; non-writable entries are dropped.
		for (ClearanceEntry entry: record.getEntries()){
			synchronized (members){
				for (KeyedChild member: members){
					if (entry.getOwner().equals(member.getOwner()) || entry.getOwner().equals(member.getNodeKey())){
						// If candidate has write access
						if (entry.getWritable()){
							pairs.add(new IndexPair<>(entry, member));
						}
					}
				}
			}
		}
		
		return pairs;
	}
	
	/**
	 * Registering again under the same getFolder key replaces the earlier list.
	 */
	public final void registerFolder(ClearanceList list){
		folders.put(list.getFolder(), list);
	}
	
	public final ClearanceList getFolder(ElementKey key){
		return folders.get(key);
	}

	public final void removeFolder(ClearanceList list){
		folders.remove(list.getFolder());
	}
	
	public final void updateFolderClearance(ClearanceList record, NodeCallback callback){
		registerFolder(record);
		final IndexPair<ClearanceEntry, KeyedChild> entry = findEntry(record.getEntries());
		// When no root member matches, the callback is completed with the record owner without a
		// null check, so it must be non-null here.
		if (entry != null){
			// The listener holds the best entry and the folder's node state, and a
			// ClearanceClimber drives it over the record's provider.
			final SharingListener listener = new SharingListener(record, entry, this.nodeState(record.getFolder()), callback);
			final MetaProvider provider = record.getMetaProvider();
			new ClearanceClimber(listener, listener.cache, listener.source).climb(provider);
		} else callback.complete(record.getOwner());
	}

	@Override
	public final void onEvent(events2.ElementEvent event){
		final Element it = event.getItem();
		// Member updates go to addMember and folder clearance updates to registerFolder. Category
		// updates only refresh the clearances map, without diffing friends or propagating as
		// updateCategory does.
		if (event.getState() == ElementEvent.ROLE_MEMBER_UPDATE){
			addMember(((KeyedChild)it));
		} else if (event.getState() == ElementEvent.FOLDER_CLEARANCE_UPDATE){
			registerFolder(((ClearanceList)it));
		} else if (event.getState() == ElementEvent.CLEARANCE_LIST_UPDATE && it instanceof FriendCategory){
			synchronized (clearances){
				clearances.put(((FriendCategory)it).getOwner(), (FriendCategory)it);
			}
		}
	}
}
