package com.lanladex.android.activity.autouploadwizard;

import android.os.Bundle;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.access.Privilege;
import app.access.ElementKey;
import app.access.FileName;

import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseFragment;
import com.lanladex.android.AccessChecker;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.AppPreferences;

import torrent.Torrent;
import torrent.TorrentSession;

import app.io.OwnerElementKey;
import app.io.RoofFolder;
import app.io.RemoteNode;
import app.error.FlaggedException;
import keystore.ItemKeyParser;

import java.io.File;

/**
 * Fragment for the second page of the auto-upload-wizard, that
 * contains the folder selection
 */
public final class FolderSelectionPageFragment extends BaseFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup l = (ViewGroup) inflater.inflate(R.layout.autouploadwizard_page_two, container, false);
		
		final Context ctx = inflater.getContext();
		
		// add listener to source folder edit text
		EditText sourceET = l.findViewById(R.id.autouploadwizard_page_two_et_source);
		// Null when no source folder is saved; the field then stays empty and no starting path is
		// passed to the picker.
		File srcFolder = AppPreferences.getPhotoSourceFolder(ctx);
		if (srcFolder != null) {
			sourceET.setText(srcFolder.getAbsolutePath());
		}
		sourceET.setOnClickListener(new SourceFolderClickListener(this, srcFolder));
		
		
		// add listener to destination folder edit text
		EditText destET = l.findViewById(R.id.autouploadwizard_page_two_et_destination);
		
		// try to find the currently selected directory, or create a new one
		final TorrentSession folder = findOrCreateUploadFolder(this.getLanladexService());
		// Null when no folder could be found or created; the field stays empty and the listener
		// gets a null folder.
		if (folder != null) {
			destET.setText(folderDisplayPath(folder));
		}
		destET.setOnClickListener(new DestinationFolderClickListener(this, folder));
		return l;
	}


	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The new source path is read back from preferences rather than from data, and resultCode
		// is not checked.
		if (requestCode == 1) { // Source folder was selected
			
			// find the correct views in the layout
			EditText sourceET = getActivity().findViewById(R.id.autouploadwizard_page_two_et_source);
			
			File srcFolder = AppPreferences.getPhotoSourceFolder(getActivity());
			if (srcFolder != null) {
				sourceET.setText(srcFolder.getAbsolutePath());
			}

			
		} else if (requestCode == 2) { // Destination folder was selected
			final EditText destET = getActivity().findViewById(R.id.autouploadwizard_page_two_et_destination);
			
			final FragmentActivity ctx = getActivity();
			
			// The key is stored only if it resolves to a folder; any other result keeps the
			// previous choice.
			if (resultCode == android.app.Activity.RESULT_OK) {
				if (data != null) {
					byte[] itemKeyData = data.getByteArrayExtra("extra.itemKey");
					if (itemKeyData != null) {
						Torrent m = this.getLanladexService().getStorageBackend().lookupBytes(itemKeyData);
						
						if (m instanceof TorrentSession) {
							TorrentSession folder = (TorrentSession) m;
							
							destET.setText(folderDisplayPath(folder));
							AppPreferences.setPhotoUploadFolderBytes(ctx, itemKeyData);
						}
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Returns the saved upload folder if it still exists and allows adding files. Otherwise it
	 * creates a folder named after the device model under the account root. Returns null if both
	 * fail.
	 */
	public static TorrentSession findOrCreateUploadFolder(LanladexService ws) {
		final byte[] folderItemKeyData = AppPreferences.getPhotoUploadFolderBytes(ws);
		// try to get saved folder
		if (folderItemKeyData != null) {
			Torrent m = ws.getStorageBackend().lookupBytes(folderItemKeyData);
			
			if (m != null) {
				if (m instanceof TorrentSession) { // was a folder
					try {
						// Refresh failures are ignored; the privilege check below still decides
						// whether the saved folder is reused.
						m.awaitReady(1000);
					} catch (FlaggedException e) {
						// ignore
					} catch (InterruptedException e) {
						// ignore
					}
					try {
						if (AccessChecker.hasPrivilege(m, Privilege.ADD_FILES)) {
							return (TorrentSession) m; // was a directory, and has proper permissions -> return it
						}
					} catch (FlaggedException ee) {
						; // ignore
					}
				}
			} else {
				Log.w("WizardPage2", "could not get folder from item model: " + java.util.Arrays.toString(folderItemKeyData));
			}
		}
		// could not find existing folder, so create a new one instead
		final ElementKey rootkey = ws.getAccount().getBackend().getRootKey();
		final OwnerElementKey key = new OwnerElementKey(rootkey, rootkey);
		final TorrentSession root = (TorrentSession) ws.getStorageBackend().lookup(key);
	
		// create new directory
		String baseName = Build.MODEL;
		try {
			// try up to 10 times to create the folder, at first with the raw model name, then with appended counters
			try {
				root.loadChildren(1000);
				// Ten attempts. For model X the names tried are X, then X_1 through X_9.
				for (int i = 1; i <= 10; ++i) { // try up to 10 times to create the folder
					TorrentSession folder = null;
					try {
						folder = root.createFolder(FileName.fromString(baseName));
					} catch (BaseRuntimeException e) {
						Log.w("WizardPage2", "could not create folder with name '" + baseName + "'.", e);
					}
					if ((folder != null) && AccessChecker.hasPrivilege(folder, Privilege.ADD_FILES)) {
						return folder;
					}
					baseName = Build.MODEL + "_" + i; // in case raw model name was not working, try model name with counter
				}
				// could not create the folder
				return null;
			} catch (FlaggedException ee) {
				Log.w("WizardPage2", "could not create folder: " + baseName, ee);
				return null;
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see the interruption.
				Thread.currentThread().interrupt();
				return null;
			}
		} catch (InvalidFileNameException e) {
			Log.w("WizardPage2", "could not create folder: " + baseName, e);
			return null;
		}
	}
	/**
	 * Builds "parent/name" for display, or "..." for null. A RemoteNode parent gives a fixed
	 * prefix, and a RoofFolder uses its owner's display name.
	 */
	private static String folderDisplayPath(TorrentSession folder) {
		final String folderPath;
		if (folder != null) {
			Torrent parent;
			try {
				parent = folder.getParent();
			} catch (FlaggedException e) {
				parent = null;
			}
			if (parent instanceof RemoteNode) {
				folderPath = "Lanladex/" + folder.getName(); // parent is Lanladex
			} else if (folder instanceof RoofFolder) {
				folderPath = ((RoofFolder)folder).getDevice().getDisplayName() + "/" + folder.getName();
			} else {
				folderPath = (parent != null ? parent.getName() : "...") + "/" + folder.getName();
			}
		} else {
			folderPath = "...";
		}
		return folderPath;
	}
}
