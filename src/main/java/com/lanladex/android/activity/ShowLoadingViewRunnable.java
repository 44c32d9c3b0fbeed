/*
 * Shows the list's loading view, but only while the adapter is not ready and the fragment is
 * attached to an activity; this runnable never hides the view.
 */
package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.R;

import ui.adapter.FileBrowserAdapter;

final class ShowLoadingViewRunnable implements Runnable {
	final ItemListFragment fragment;
	final FileBrowserAdapter loader;

	ShowLoadingViewRunnable(ItemListFragment listFragment, FileBrowserAdapter adapter) {
		fragment = listFragment;
		loader = adapter;
	}

	@Override
	public final void run() {
		if (!loader.isReady() && fragment.getActivity() != null) {
			View progressView = fragment.getActivity().findViewById(R.id.list_loading_view);
			// findViewById returns null when the current layout lacks that id, so visibility is
			// set only when the view exists.
			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}
}
