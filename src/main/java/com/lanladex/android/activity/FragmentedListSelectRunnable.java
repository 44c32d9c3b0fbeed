package com.lanladex.android.activity;

/**
 * Refreshes the tree node for id only when the activity has a tree adapter.
 */
final class FragmentedListSelectRunnable implements Runnable {
    FragmentedListSelectRunnable(FragmentedListActivity fragmentedlistactivity,
            int i) {
        activity = fragmentedlistactivity;
        id = i;
    }

    @Override
    public final void run() {
        if (activity.getTreeAdapter() != null)
            activity.treeFragment.refreshNode(id);
    }

    private final int id;
    private final FragmentedListActivity activity;

}
