/*
 * Runnable that refreshes its PlaylistItemView's child views, doing nothing while the view has no
 * item.
 */
package com.lanladex.android.view;

final class PlaylistItemUpdater implements Runnable {
	
	final PlaylistItemView owner;
	
	PlaylistItemUpdater(PlaylistItemView owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		if (this.owner.item != null) {
			this.owner.updateViews();
		}
	}
}
