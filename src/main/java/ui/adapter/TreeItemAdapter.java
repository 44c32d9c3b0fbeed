/*
 * Feeds a collapsible tree list with up to four top-level nodes: the account's root folder, plus
 * contacts, groups and devices under fixed negative ids when each list is non-empty. Children are
 * filled in lazily. Ids are hash codes of item keys, and itemStates holds each id's item, scope
 * and open flag. nodesById records which ids have been placed in the tree. Opening or loading a
 * node runs loadChildren, which fetches children by id kind and marks the id loaded only when
 * every child was added. Items that fail the access check get this adapter as listener, and
 * dispatchEvent turns their changes into tree-update events.
 */
package ui.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.access.ElementEvent;
import app.access.ElementKey;

import app.browser.NameComparator;
import app.browser.SortComparator;

import app.callback.EventListener;

import app.device3.Device2;

import app.error.FlaggedException;

import app.event2.EventType;

import app.io.FolderEntry;
import app.io.OwnerElementKey;
import app.io.RemoteNode;

import app.item.ParentItem;
import app.item.Workspace;

import app.wrapper.ItemWrapper;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.ByteTables;
import com.lanladex.android.R;
import com.lanladex.android.activity.HomeScope;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.view.ItemIcons;

import torrent.Torrent;
import torrent.TorrentSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TreeItemAdapter extends pl.polidea.treeview.AbstractTreeViewAdapter<Integer> implements EventListener {

	/**
	 * Ids whose children loaded without error; loadChildren skips these unless forced, and
	 * forgetNode clears them so a removed subtree reloads if it comes back.
	 */
	private Set<Integer> loadedIds = new HashSet<Integer>();
	/**
	 * Items this adapter already listens to, so addListener registers on each item at most once.
	 */
	private Set<Torrent> listeners = new HashSet<Torrent>();
	/**
	 * Zero means no selection; the constructor and selectNode both test for it.
	 */
	private int selectedId = 0;

	/**
	 * Ids already placed in the tree; the four top nodes map to null, which still counts because
	 * hasNode tests the key, not the value.
	 */
	private SparseArray<TorrentSession> nodesById = new SparseArray<TorrentSession>();
	// stores the open-state of items. Access is regulated by locking individual
	// ItemHolders
	private volatile SparseArray<ItemHolder> itemStates = new SparseArray<ItemHolder>();

	/**
	 * Builder over the same state manager handed to super, used to add roots and children.
	 */
	private pl.polidea.treeview.TreeBuilder<Integer> treeManager;
	private final LanladexService service;
	private int rootId;

	/**
	 * Roots are added in the order files, contacts (-2), groups (-3), devices (-4). A
	 * FlaggedException while reading contacts or groups leaves that root out. A nonzero
	 * selectedItem is selected, loaded and has its direct children expanded.
	 */
	public TreeItemAdapter(Activity context, LanladexService service, pl.polidea.treeview.TreeStateManager<Integer> treeStateManager,
			int selectedItem) {
		super(context, treeStateManager);
		this.service = service;
		this.treeManager = new pl.polidea.treeview.TreeBuilder<Integer>(treeStateManager);

		ElementKey rootKey = service.getAccount().getBackend().getRootKey();
		TorrentSession root = (TorrentSession) service.getStorageBackend().lookup(
				new OwnerElementKey(rootKey, rootKey));

		// Same key that lookup used, so the root id matches the id its children use for it
		// as parent.
		rootId = new OwnerElementKey(rootKey, rootKey).hashCode();
		// The root's holder is stored before hasChildren runs, so loadItemChildren can still find
		// the root's item if that call throws.
		itemStates.append(rootId, new ItemHolder(root, HomeScope.MY_FILES_HOME, false));
		try {
			boolean hasDirs = root.hasChildren();
			treeManager.addRoot(rootId, hasDirs);
			// Storing the root lets addChildNode attach children under it; if hasChildren throws,
			// the root is neither added nor stored, so no children can be placed there.
			storeNode(rootId, null);
		} catch (FlaggedException e) {
			Log.w("lanladex.TreeItemAdapter", "couldn't get current user.", e);
		}

		try {
			if (service.getAccountInfo().getAllElements().size() > 0) {
				treeManager.addRoot(-2, true);
				storeNode(-2, null);
				itemStates.append(-2, new ItemHolder(null, HomeScope.CONTACTS_HOME, false));
			}
		} catch (FlaggedException e) {
		}

		try {
			if (service.getAccountInfo().getChildren().size() > 0) {
				treeManager.addRoot(-3, true);
				storeNode(-3, null);
				itemStates.append(-3, new ItemHolder(null, HomeScope.GROUPS_HOME, false));
			}
		} catch (FlaggedException e) {
		}

		if (service.getStorageBackend().listDevices().size() > 0) {
			treeManager.addRoot(-4, true);
			storeNode(-4, null);
			itemStates.append(-4, new ItemHolder(null, HomeScope.DEVICES_HOME, false));
		}
		if (selectedItem != 0) {
			selectNode(selectedItem);
			loadNode(selectedItem);
			treeStateManager.expandDirectChildren(selectedItem);
		}
	}

	public ItemHolder getItemState(int id) {
		return itemStates.get(id);
	}

	private void storeNode(int id, TorrentSession item) {
		nodesById.put(id, item);
	}

	private boolean hasNode(int id) {
		return nodesById.indexOfKey(id) >= 0;
	}

	/**
	 * Walks depth-first through the tree's children, clearing descendants before the node itself.
	 * It must run before the node is removed from the tree, because it reads children from the
	 * tree manager.
	 */
	private void forgetNode(int id) {
		List<Integer> children = getManager().getChildren(id);
		if (children != null) {
			for (Integer c : children) {
				forgetNode(c);
			}
		}
		nodesById.remove(id);
		loadedIds.remove(id);
	}

	/**
	 * The id is the hash of the item's info hash. The holder is replaced on every call, but
	 * isExpanded runs first, so the open flag carries over. The node is added only when the parent
	 * is stored and the child is not, so repeats only refresh the holder. On an access failure the
	 * child is still added, without a children flag, and stored before the exception is rethrown
	 * to the caller.
	 */
	private void addChildNode(int parentId, TorrentSession item, HomeScope scope) throws FlaggedException {
		if (scope == null) {
			throw new IllegalArgumentException("scope is null for " + item);
		}
		int id = item.getInfoHash().hashCode();
		itemStates.append(id, new ItemHolder(item, scope, isExpanded(id)));
		if (hasNode(parentId) && !hasNode(id)) {
			try {
				treeManager.addChild(parentId, id, AccessChecker.checkAccess(item));
			} catch (FlaggedException e) {
				treeManager.addChild(parentId, id, false);
				storeNode(id, item);
				throw e;
			}
			storeNode(id, item);

		}
	}

	/**
	 * Keeps each item registered once, so a child that fails access on every reload gets one
	 * callback, not several.
	 */
	private void addListener(Torrent item) {
		if (!listeners.contains(item)) {
			listeners.add(item);
			item.addListener(this);
			String msg = "listener added to " + item + " " + item.getInfoHash().hashCode();
		}
	}

	@Override
	public View getNewChildView(pl.polidea.treeview.TreeNodeInfo<Integer> node) {
		LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.tree_item, null);
		return populateView(view, node);
	}

	/**
	 * Picks the label and icon by id: the fixed negative ids and rootId use resources, and other
	 * ids use the held item's display name, with the id appended in beta debug mode. It also syncs
	 * node.selected with selectedId so getBackgroundDrawable shows the current selection.
	 */
	private LinearLayout populateView(View v, pl.polidea.treeview.TreeNodeInfo<Integer> node) {
		LinearLayout view = (LinearLayout) v;
		if (node != null) {
			TextView textView = view.findViewById(R.id.tree_item_label);
			if (textView != null) {
				String text = "";
				switch (node.getId().intValue()) {
				case -2:
					text = getActivity().getString(R.string.dashboard_mycontacts);
					break;
				case -3:
					text = getActivity().getString(R.string.dashboard_mygroups);
					break;
				case -4:
					text = getActivity().getString(R.string.dashboard_devices);
					break;
				default:
					if (node.getId().intValue() == rootId) {
						text = getActivity().getString(R.string.dashboard_myfiles);
					} else {
						// Relies on every shown non-root id having a holder, which addChildNode
						// stores before adding the node.
						ItemHolder item = itemStates.get(node.getId().intValue());
						if (item.item != null) {
							if (AppPreferences.isBetaBuild(getActivity()) && AppPreferences.isDebugMode(getActivity())) {
								text = item.item.getDisplayName() + " " + node.getId().intValue();
							} else {
								text = item.item.getDisplayName();
							}
						}
					}
				}
				textView.setText(text);
			}
			ImageView icon = view.findViewById(R.id.treeview_list_item_icon);
			if (icon != null) {
				switch (node.getId().intValue()) {
				case -2:
					icon.setImageResource(R.drawable.tree_contact);
					break;
				case -3:
					icon.setImageResource(R.drawable.tree_group);
					break;
				case -4:
					icon.setImageResource(R.drawable.tree_device);
					break;
				default:
					if (node.getId().intValue() == rootId) {
						icon.setImageResource(R.drawable.tree_user);
					} else {
						// Item icons are set only while the service has a session; otherwise the
						// inflated view keeps its layout default.
						if (service.hasSession()) {
							ItemIcons.setIcon(getItemState(node.getId().intValue()).item, icon, true,
									service.getSyncManager());
						}
					}
				}
			}
			if (selectedId == node.getId().intValue()) {
				node.selected = true;
			} else {
				node.selected = false;
			}
		}
		return view;
	}

	@Override
	public View updateView(View view, pl.polidea.treeview.TreeNodeInfo<Integer> node) {
		return populateView(view, node);
	}

	@Override
	public Drawable getBackgroundDrawable(pl.polidea.treeview.TreeNodeInfo<Integer> node) {
		// Follows the selected flag kept in step by populateView and selectNode.
		if (node != null && node.selected) {
			return getActivity().getResources().getDrawable(R.drawable.list_selector_background_focus);
		} else {
			return null;
		}
	}

	@Override
	public void handleItemClick(View view, Object id) {
		pl.polidea.treeview.TreeNodeInfo<Integer> node = getManager().getNodeInfo((Integer) id);
		if (node.isWithChildren()) {
			super.handleItemClick(view, id);
		}
	}

	@Override
	public void expandCollapse(Object id) {
		int intid = ((Integer) id).intValue();
		ItemHolder item = itemStates.get(intid);
		if (item != null) {
			boolean expanded;
			synchronized (item) {
				expanded = !item.expanded;
				item.expanded = expanded;
			}
			loadChildren((Integer) id, false);
			super.setExpanded(id, expanded);
		}
	}

	@Override
	protected boolean isExpandedNode(Object id) {
		return isExpanded((Integer) id);
	}

	@Override
	public long getItemId(int position) {
		return getTreeId(position).intValue();
	}

	/**
	 * Marking the holder open makes a later load list its children. The old selection is cleared
	 * first; selectedId changes only when the new id is in the tree, so selecting a hidden id
	 * leaves no node selected.
	 */
	public void selectNode(int id) {
		ItemHolder item = itemStates.get(id);
		if (item != null) {
			synchronized (item) {
				item.expanded = true;
			}
		}
		if (selectedId != 0) {
			pl.polidea.treeview.TreeNodeInfo<Integer> deselect = getManager().getNodeInfo(selectedId);
			if (deselect != null) {
				deselect.selected = false;
			}
		}
		pl.polidea.treeview.TreeNodeInfo<Integer> select = getManager().getNodeInfo(id);
		if (select != null) {
			selectedId = id;
			select.selected = true;
		}

		refresh();
	}

	public void loadNode(Integer id) {
		loadChildren(id, false);
	}

	/**
	 * Same flip as expandCollapse, but no children are loaded, so a node opened here shows only
	 * what is already in the tree.
	 */
	public void toggleNode(Integer id) {
		ItemHolder item = itemStates.get(id);
		if (item != null) {
			boolean expanded;
			synchronized (item) {
				expanded = !item.expanded;
				item.expanded = expanded;
			}
			super.setExpanded(id, expanded);
		}
	}

	/**
	 * Reloads the node's children and returns the node's list position, -1 while it is not
	 * shown.
	 */
	public int expandNode(Integer id) {
		loadChildren(id, true);
		refresh();
		return getPosition(id);
	}

	/** Closes every node, in the tree and in the held states. */
	public void collapseAll() {
		// Closing every holder also means later unforced or forced loads list no children until a
		// node is reopened.
		for (int i = 0; i < itemStates.size(); i++) {
			ItemHolder item = itemStates.valueAt(i);
			synchronized (item) {
				item.expanded = false;
			}
		}
		getManager().collapseAll();
	}

	public void refreshView() {
		refresh();
	}

	// ids -2, -3 and -4 are the contacts, groups and devices roots
	private void loadChildren(Integer id, boolean force) {
		// A failed load leaves the id out of loadedIds so the next call retries. For example, with
		// three contacts where one fails the access check, that one gets a listener and -2 stays
		// unloaded. On retry the two stored contacts only get their holders refreshed.
		if (!loadedIds.contains(id) || force) {
			boolean ok = true;
			switch (id.intValue()) {
			case -2:
				try {
					List<ItemWrapper> contacts = service.getAccountInfo().getAllElements();
					// Wrappers are loaded in bulk before each one is wrapped into a tree item.
					ItemWrapper.loadAll(contacts);
					for (ItemWrapper wrapper : contacts) {
						TorrentSession item = (TorrentSession) RemoteNode.wrap(wrapper);
						try {
							addChildNode(id, item, HomeScope.CONTACTS_HOME);
						} catch (FlaggedException e) {
							addListener(item);
							ok = false;
						}
					}
				} catch (FlaggedException e) {
					Log.w("lanladex.TreeItemAdapter", "couldn't get friends", e);
					ok = false;
				}
				break;
			case -3:
				try {
					List<ItemWrapper> groups = service.getAccountInfo().getChildren();
					ItemWrapper.loadAll(groups);
					for (ItemWrapper wrapper : groups) {
						TorrentSession item = (TorrentSession) RemoteNode.wrap(wrapper);
						try {
							addChildNode(id, item, HomeScope.GROUPS_HOME);
						} catch (FlaggedException e) {
							addListener(item);
							ok = false;
						}
					}
				} catch (FlaggedException e) {
					Log.w("lanladex.TreeItemAdapter", "couldn't get groups", e);
					ok = false;
				}
				break;
			case -4:
				// Devices become children directly, with the devices-folder scope, which their own
				// children later inherit.
				for (Device2 device : service.getStorageBackend().listDevices()) {
					try {
						addChildNode(id, device, HomeScope.DEVICES_FOLDER);
					} catch (FlaggedException e) {
						addListener(device);
						ok = false;
					}
				}
				break;
			default:
				ok = loadItemChildren(id);
				break;
			}
			if (ok) {
				loadedIds.add(id);
				String msg = "loaded item:" + id;
			}
		}

	}

	@Override
	public void dispatchEvent(final Torrent item, ElementEvent eventType, Object value) {
		String msg = "TreeItemAdapter notifyChange. item:" + item + " type:" + eventType + " id:"
				+ item.getInfoHash().hashCode();
		if (eventType == ElementEvent.GENERAL || eventType == ElementEvent.THUMBNAIL_CHANGED
				|| eventType == ElementEvent.CONTENT_CHANGED || eventType == ElementEvent.DEVICE_STATE) {
			service.getApp().getEventManager().post(EventType.TREE_ITEM_UPDATE, item.getInfoHash().hashCode());
		}
	}

	/**
	 * Returns true only when the id has a holder with an item, the holder is open, and every child
	 * was added. A closed node returns false and stays unloaded. A FlaggedException from the
	 * access check or from listing children also yields false.
	 */
	private boolean loadItemChildren(int id) {
		boolean returnVal = false;
		ItemHolder item = getItemState(id);
		try {
			if (item != null) {
				TorrentSession parent = item.item;
				if (parent != null) {
					// Listeners go on the parent and on its enclosing folder so their changes reach
					// dispatchEvent.
					getManager().setWithChildren(id, AccessChecker.checkAccess(parent));
					addListener(parent);
					addListener(parent.findSession());
					if (item.expanded) {
						List<Torrent> children = new ArrayList<Torrent>();

						if (parent instanceof FolderEntry) {
							ParentItem fentry = ((FolderEntry) parent).getFolder();
							Workspace workspace = service.getSyncManager();
							byte[] keyList;
							// Uses lookupThird unless the folder is a Workspace other than the
							// sync manager's. Each byte is queried on its own, so results are
							// appended in key-list order before sorting.
							if (!(fentry instanceof Workspace) || workspace == null || workspace.equals(fentry)) {
								keyList = ByteTables.lookupThird;
							} else {
								keyList = ByteTables.lookupFourth;
							}

							for (byte b : keyList) {
								Torrent[] childrenJ = parent.listChildren(AccessChecker.includeHidden(parent),
										new byte[] { b });
								for (Torrent child : childrenJ) {
									children.add(child);
								}
							}

						} else {
							// Non-folder parents list their children with hidden ones excluded.
							Torrent[] childrenJ = parent.listChildren(false, ByteTables.lookupFourth);
							for (Torrent child : childrenJ) {
								children.add(child);
							}
						}

						boolean error = false;
						try {
							// If the comparator throws, the children keep their listing order.
							Collections.sort(children, new NameComparator());
						} catch (IllegalArgumentException e) {
						}
						{
							// Drops tree children missing from the new listing. For example, if
							// the tree has A, B, C and the listing gives A, C, D, then B is
							// forgotten and removed, D is added, and A and C only get their
							// holders refreshed.
							List<Integer> keep = getManager().getChildren(id);
							Set<Integer> newItems = new HashSet<Integer>(children.size());
							for (Torrent t : children) {
								newItems.add(t.getInfoHash().hashCode());
							}
							if (keep != null) {
								for (Integer i : keep) {
									if (!newItems.contains(i)) {
										forgetNode(i);
										getManager().removeNodeRecursively(i);
									}
								}
							}

						}
						for (Torrent child : children) {
							try {
								addChildNode(id, (TorrentSession) child, item.scope);
								String msg = "added " + child + " to " + parent;
							} catch (FlaggedException e) {
								addListener(child);
								error = true;
							}
						}
						if (!error) {
							// return only true if no error occurred
							returnVal = true;
						}
					}
				}
			}
		} catch (FlaggedException e) {
		}
		return returnVal;
	}

	/**
	 * Reads the flag under the holder's lock; an id without a holder counts as closed.
	 */
	private boolean isExpanded(Integer id) {
		boolean expanded;
		ItemHolder item = itemStates.get(id);
		if (item != null) {
			synchronized (item) {
				expanded = item.expanded;
			}
		} else {
			expanded = false;
		}
		return expanded;
	}

	public int getSelectedId() {
		return selectedId;
	}

	public int getRootId() {
		return rootId;
	}

	/**
	 * Sorts only when the node is shown and is either open with children or selected. The
	 * comparator is given itemStates, so it sees the same holders the adapter keeps.
	 */
	public void sortChildren(int itemId) {
		boolean expanded = false;
		Integer id = Integer.valueOf(itemId);
		pl.polidea.treeview.TreeNodeInfo<Integer> item = getTreeNodeInfo(getPosition(id));
		if (item != null) {
			expanded = (item.isWithChildren() && isExpanded(item.getId())) || item.selected;
		}

		if (expanded) {
			String msg = "sorting children for " + id;
			Integer itemId2 = id;
			SortComparator comparator = new SortComparator(itemStates);
			getManager().sortChildren(itemId2, comparator);
		}

	}
}
