/*
 * ListView whose adapter is read as a FileBrowserAdapter, so callers can ask for the folder it
 * shows.
 */
package com.lanladex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import ui.adapter.FileBrowserAdapter;
import torrent.TorrentSession;

public class LanladexListView extends ListView {

	public LanladexListView(Context context) {
		super(context);
	}
	
	public LanladexListView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public LanladexListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}
	
	@Override
	public FileBrowserAdapter getAdapter() {
		// The adapter set on this list must be a FileBrowserAdapter, or this cast throws
		// ClassCastException.
		return (FileBrowserAdapter)super.getAdapter();
	}

	public TorrentSession getCurrentParent() {
		// Null before any adapter is set.
		return getAdapter() == null ? null : getAdapter().getFolder();
	}
}
