/*
 * Turns a tap on a file list row into navigation, playback or an info dialog. onItemClick takes
 * the row's entry from the fragment's adapter and acts only when the account may access the item
 * and, for shared items, the device cache is ready. Session items open a nested file list, and
 * downloadable items go to the failed-access dialog, the music service or the generic player. Any
 * other type gets a "Not Supported" alert naming its class. Each navigation or playback path ends
 * with a left slide transition.
 */
package com.lanladex.android.activity;

import app.error.FlaggedException;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import com.lanladex.android.streaming.MusicService;
import com.lanladex.android.view.ItemInfo;

import device.SharedItem;
import protocol.ConnectionException;
import torrent.TorrentSession;
import torrent.DownloadableTorrent;

final class FileListItemClickListener implements AdapterView.OnItemClickListener {
	final ItemListFragment fragment;

	FileListItemClickListener(ItemListFragment object) {
		fragment = object;
	}

	@Override
	public final void onItemClick(AdapterView<?> ad, View view, int position, long id) {
		final ItemInfo itemInfo = fragment.getAdapter().getEntry(position);
		// Entries that carry no item get no response.
		if (itemInfo.getItem() == null) {
			return;
		}
		// An inaccessible item, or a shared item tapped before the device cache is ready, is
		// ignored without feedback.
		if (AccessChecker.isAccessible(itemInfo.getItem(), fragment.getLanladexService().getAccount())
				&& (!(itemInfo.getItem() instanceof SharedItem) || fragment.getLanladexService().getDeviceCache().isReady())) {
			if (itemInfo.getItem() instanceof TorrentSession) {
				HomeScope homeScope = fragment.getActivityHost().getScope();
				// A tap in DEVICES_HOME opens the child list in DEVICES_FOLDER scope; every other
				// scope is passed on unchanged.
				if (HomeScope.DEVICES_HOME.equals(homeScope)) {
					homeScope = HomeScope.DEVICES_FOLDER;
				}
				fragment.getActivityHost().getDelegate().openFileList(itemInfo.getItem().getInfoHash(), homeScope);
				fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			} else if (itemInfo.getItem() instanceof DownloadableTorrent) {
				// The info dialog appears only when both checks fail: no app handles ACTION_VIEW
				// for the item, and it has no offline copy. Passing either check is enough to go
				// on to playback.
				if (!fragment.canOpenWith(itemInfo.getItem(), Intent.ACTION_VIEW) && !ItemListFragment.isOfflineAvailable(itemInfo.getItem())) {
					/* show file info dialog as we don't know how to open it */
					final Bundle args = new Bundle();
					args.putString("extra.itemName", itemInfo.getItem().getName());
					args.putByteArray("extra.itemUniqueKey", itemInfo.getItem().getInfoHash().toBytes());
					try {
						// getSize can throw FlaggedException, and -1 is then stored as the size.
						args.putLong("extra.itemSize", itemInfo.getItem().getSize());
					} catch (FlaggedException e) {
						// size unknown
						args.putLong("extra.itemSize", -1L);
					}
					fragment.getActivity().showDialog(FragmentedListActivity.FAILED_FILE_ACCESS, args);
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				} else {
					/* start streaming or media player */
					try {
						if (MusicService.isPlayable(itemInfo.getItem())) {
							// Playable items are handed to the music service by the parent's info
							// hash and the item's own hash.
							fragment.getActivityHost().bindMusicService(itemInfo.getItem().getParent().getInfoHash(), itemInfo.getItem().getInfoHash(), false);
						} else {
							final TorrentSession folder = fragment.getAdapter().getFolder();
							// Other items go to playItem together with the adapter's current
							// folder and whether the item can be edited.
							fragment.getActivityHost().playItem(itemInfo.getItem(), folder, ItemListFragment.canEdit(itemInfo.getItem()), true);
						}
					} catch (FlaggedException e2) {
						// A FlaggedException from either path shows the media player error toast,
						// and the slide transition below still runs.
						Toast.makeText(fragment.getActivity(), R.string.error_mediaplayer, Toast.LENGTH_LONG).show();
					}
					fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
				builder.setTitle("Not Supported");
				builder.setMessage("Type not supported " + itemInfo.getItem().getClass());
				builder.show();
			}
		}
	}
}
