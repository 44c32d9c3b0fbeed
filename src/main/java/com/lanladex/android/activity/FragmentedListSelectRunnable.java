package com.lanladex.android.activity;

/**
 * Refreshes the tree node for id only when FragmentedListActivity.access$1000 returns non-null.
 */
final class FragmentedListSelectRunnable implements Runnable {
    FragmentedListSelectRunnable(FragmentedListActivity fragmentedlistactivity,
            int i) {
        activity = fragmentedlistactivity;
        id = i;
    }

    @Override
    public final void run() {
        if (FragmentedListActivity.access$1000(activity) != null)
            activity.treeFragment.refreshNode(id);
    }

    private final int id;
    private final FragmentedListActivity activity;

}
