/*
 * First stage of a tree refresh. When the fragment is attached, it posts a TreeSortRunnable to the
 * UI thread; when detached, it clears refreshScheduled so a later refresh can still be scheduled.
 */
package com.lanladex.android.activity;

final class TreeRefreshRunnable
    implements Runnable
{

    final TreeFragment fragment;

    TreeRefreshRunnable(TreeFragment treefragment)
    {
        fragment = treefragment;
    }

    @Override
    public final void run()
    {
        if(fragment.getActivity() != null)
        {
            fragment.getActivity().runOnUiThread(new TreeSortRunnable(this));
            return;
        } else
        {
            fragment.refreshScheduled.set(false);
            return;
        }
    }
}
