/*
 * Shows items in an expandable tree inside FragmentedListActivity through a TreeItemAdapter backed
 * by an in-memory tree state manager keyed by int ids. A node's id is the hashCode of its item's
 * info hash; -2, -3 and -4 are scope nodes, and the root id comes from extra.itemListId. Clicks
 * select, load and expand or toggle nodes, then have the activity open the item in its scope.
 * refreshNode gathers ids in openedIds and queues one delayed TreeRefreshRunnable. setupViews, run
 * through reload once the service is bound, must come before any call that reaches getTreeAdapter.
 */
package com.lanladex.android.activity;

import app.error.FlaggedException;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.access.ElementKey;
import ui.adapter.TreeItemAdapter;
import ui.adapter.ItemHolder;
import com.lanladex.android.R;
import app.device3.Device2;
import app.io.OwnerElementKey;
import app.io.RoofFolder;
import torrent.TorrentSession;
import protocol.ConnectionException;
import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.NodeNotInTreeException;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;
import pool.TaskExecutor;

public class TreeFragment extends BaseFragment implements
		OnItemClickListener {

	/**
	 * Null until setupViews, and getTreeAdapter dereferences it.
	 */
	private TreeViewList treeView;
	/**
	 * Replaced on each setupViews, so a reload starts from an empty tree state.
	 */
	TreeStateManager<Integer> treeManager = null;
	/**
	 * While true, further refreshNode calls only add ids and do not queue another runnable.
	 */
	AtomicBoolean refreshScheduled = new AtomicBoolean();
	/**
	 * Guarded by its own monitor, which refreshNode holds while adding; readers need the same
	 * lock.
	 */
	Set<Integer> openedIds = new HashSet<Integer>();

	/**
	 * Reloads the node with the given id and expands it again if it is the
	 * selected one.
	 */
	static void access$100(TreeFragment fragment, int id) {
		// Does nothing when the adapter has no state or no item for id.
		ItemHolder state = fragment.getTreeAdapter().getItemState(id);
		if (state != null && state.item != null) {
			fragment.getTreeAdapter().expandNode(Integer.valueOf(id));
			String s = "refreshing " + state.item.getName() + " id:" + id;
			// For the selected node its direct children are expanded in the tree manager as well.
			if (id == fragment.getTreeAdapter().getSelectedId()) {
				fragment.treeManager.expandDirectChildren(id);
			}
		}
	}

	@Override
	protected final BaseFragmentActivity getBaseActivity() {
		return (FragmentedListActivity) getActivity();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tree view itself is looked up later, in setupViews.
		return inflater.inflate(
				R.layout.tree_list_fragment, container, false);

	}

	public final void refreshNode(final int id) {
		synchronized (openedIds) {
			// The id is added together with its parent's id, which follows the same info hash
			// hashCode scheme.
			openedIds.add(id);
			
			ItemHolder state = getTreeAdapter().getItemState(id);
			if (state != null && state.item != null) {
				try {
					TorrentSession parentKey = state.item.getParent();
					if (parentKey != null) {
						openedIds.add(Integer.valueOf(parentKey.getInfoHash().hashCode()));
					}
				} catch (FlaggedException e) {
				}
			}
		}
		// getAndSet coalesces bursts: three calls in quick succession queue one runnable, with a
		// delay of 500 passed to submitAfter.
		if (!refreshScheduled.getAndSet(true)) {
			TaskExecutor.instance.submitAfter(500L, new TreeRefreshRunnable(this));
		}
	}
	
	@Override
	public final void setupViews() {
		super.setupViews();
		treeManager = new InMemoryTreeStateManager<Integer>();
		// Defaults to 0 when the intent has no extra.itemListId, as when openFileList is given a
		// null selectedId.
		int rootId = getActivity().getIntent().getIntExtra("extra.itemListId", 0);
		final TreeItemAdapter adapter = new TreeItemAdapter(getActivity(),
				getLanladexService(), treeManager, rootId);
		treeManager.toString();
		treeView = getActivity()
				.findViewById(R.id.mainTreeView);
		treeView.setAdapter(adapter);

		treeView.setCollapsible(true);
		treeView.setOnItemClickListener(this);
	}

	/**
	 * Builds the tree once the service is bound; before that there is nothing to show yet and a
	 * later reload builds it.
	 */
	public final void reload() {
		if (getLanladexService() != null) {
			setupViews();
		}
	}

	/** Redraws the tree rows, once the tree is built. */
	public final void refresh() {
		if (treeView != null) {
			getTreeAdapter().refreshView();
		}
	}

	public final TreeItemAdapter getTreeAdapter() {
		return (TreeItemAdapter) treeView.getAdapter();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
		String s;
		// The adapter item at a position is the node id as a Long, narrowed to the int ids the
		// adapter and manager use.
		int selectedId = ((Long) getTreeAdapter().getItem(i)).intValue();
		s = "item clicked:" + selectedId;
		// Clicking the selected node again loads it and toggles it open or closed; clicking
		// another node selects and loads it and only expands its direct children.
		if (selectedId == getTreeAdapter().getSelectedId()) {
			// same node clicked
			getTreeAdapter().loadNode(Integer.valueOf(selectedId));
			handleSpecialNode(selectedId);
			getTreeAdapter().toggleNode(Integer.valueOf(selectedId));
		} else {
			getTreeAdapter().selectNode(selectedId);
			getTreeAdapter().loadNode(Integer.valueOf(selectedId));
			handleSpecialNode(selectedId);
			treeManager.expandDirectChildren(selectedId);
		}
	}

	/**
	 * Loads the parent node first, then selects and loads this node and marks every ancestor
	 * expanded. It expands the ancestors in the manager and the node itself, and scrolls to the
	 * position expandNode returns. A failed getParent or a node missing from the tree is logged
	 * and the rest is skipped.
	 */
	public final void openNode(TorrentSession selectedItem) {
		try {
			TorrentSession parentKey = selectedItem.getParent();
			if (parentKey != null) {
				int parentId = parentKey.getInfoHash()
						.hashCode();
				getTreeAdapter().loadNode(Integer.valueOf(parentId));
			}

			int selectedId = selectedItem.getInfoHash()
					.hashCode();
			getTreeAdapter().selectNode(selectedId);
			getTreeAdapter().loadNode(Integer.valueOf(selectedId));

			expandParents(selectedItem);
			treeManager.expandAncestors(selectedId);
			int position = getTreeAdapter().expandNode(Integer.valueOf(selectedId));
			treeView.smoothScrollToPosition(position);
		} catch (FlaggedException e) {
			Log.w("lanladex.TreeFragment",
					"trying to open a node but couldn't get parent: "
							+ selectedItem, e);
		} catch (NodeNotInTreeException e) {
			Log.w("lanladex.TreeFragment",
					"trying to open a node which is not in the tree: "
							+ selectedItem);
		}
	}

	/**
	 * Takes in an item pick (which is a subitem to be shown) and expands the
	 * whole hierarchy leading to it.
	 * 
	 * @param selectedItem
	 */
	private void expandParents(TorrentSession selectedItem) {
		try {
			TorrentSession parentKey = selectedItem.getParent();

			// Recursion stops at a null parent or at an item that is its own parent. Ancestors
			// unknown to the adapter are skipped but still recursed through.
			if (parentKey != null && !parentKey.equals(selectedItem)) {
				int parentId = parentKey.getInfoHash().hashCode();
				ItemHolder state = getTreeAdapter()
						.getItemState(parentId);
				if (state != null) {
					// expanded is changed under the holder's own lock.
					synchronized (state) {
						state.expanded = true;
					}
				}
				expandParents(parentKey);
			}
		} catch (FlaggedException e) {
			Log.w("lanladex.TreeFragment", "trying to expand path but couldn't get parent: "
					+ selectedItem, e);
		}
	}

	/**
	 * This method handles the special nodes, namely my content (i.e. root of
	 * local folder structure), contacts, groups and devices, and opens any
	 * other node in its scope.
	 * 
	 * @param selectedId the id of the selected item
	 */
	private void handleSpecialNode(int selectedId) {
		// The fixed ids are checked before the root id, so -2, -3 and -4 always mean contacts,
		// groups and devices.
		switch (selectedId) {
		case -2:
			((FragmentedListActivity) getActivity()).openScope(HomeScope.CONTACTS_HOME);
			break;
		case -3:
			((FragmentedListActivity) getActivity()).openScope(HomeScope.GROUPS_HOME);
			break;
		case -4:
			((FragmentedListActivity) getActivity()).openScope(HomeScope.DEVICES_HOME);
			break;
		default: {
			// The root opens the account's own root key as both owner and element key in the My
			// Files scope.
			if (getTreeAdapter().getRootId() == selectedId) {
				// local folder structure root was clicked
				ElementKey meKey = getLanladexService().getAccount()
						.getBackend().getRootKey();
				((FragmentedListActivity) getActivity()).openItem(
						new OwnerElementKey(meKey, meKey),
						HomeScope.MY_FILES_HOME, false);
			} else {
				ItemHolder state = getTreeAdapter().getItemState(
						selectedId);
				HomeScope scope;
				// Roof folders and devices always open in the devices-folder scope, whatever scope
				// their state holds.
				if (state.item instanceof RoofFolder || state.item instanceof Device2) {
					scope = HomeScope.DEVICES_FOLDER;
				} else {
					scope = state.scope;
					if (scope == null) {
						// scope should never be null here.
						throw new NullPointerException("scope is null for "
								+ state.item);
					}
				}
				((FragmentedListActivity) getActivity()).openItem(
						state.item.getInfoHash(),
						scope, false);
			}
			break;
		}
		}

	}

	public final void collapseAll() {
		// Delegates to the adapter, so the tree must already be built.
		getTreeAdapter().collapseAll();
	}

}
