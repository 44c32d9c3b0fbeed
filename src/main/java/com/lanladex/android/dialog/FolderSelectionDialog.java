/*
 * Lets the user browse the device file system one directory level at a time and pick a folder.
 * onCreate takes the starting folder from saved state, or else from the download-folder or
 * photo-source preference, falling back to the root. populateList rebuilds the adapter from
 * currentDirectory, and each row click replaces currentDirectory and rebuilds. The intent flags
 * decide which OK and default-button listeners are attached.
 */
package com.lanladex.android.dialog;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

import java.io.File;
import java.util.Arrays;

/**
 * Called with settings.action intent parameter to change the save folder for downloaded files
 * Called without settings.action intent parameter to change the folder from which files are imported into Lanladex
 */
public class FolderSelectionDialog extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The OK listeners read this as the folder to save.
	 */
	FolderEntry currentDirectory;
	private File defaultDirectory;
	private FolderListAdapter adapter;
	private ListView listView;
	Drawable folderIcon;
	Drawable folderUpIcon;
	private TextView currentFolderView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folders);
		// The root of the browse tree, where populateList omits the first-row entry; external
		// storage is used only when "/" does not exist.
		defaultDirectory = new File("/");
		if (!defaultDirectory.exists())
			defaultDirectory = Environment.getExternalStorageDirectory();
		adapter = new FolderListAdapter(this);

		File currentFolder;
		// A restored path takes precedence over the preferences, so a rotation keeps the user's
		// place.
		if (savedInstanceState != null && savedInstanceState.containsKey("extra.currentPath"))
			currentFolder = new File(savedInstanceState.getString("extra.currentPath"));
		else if (getIntent().hasExtra("settings.action") && getIntent().getBooleanExtra("settings.action", false)) {
			currentFolder = AppPreferences.getDownloadFolder(this);
		} else {
			currentFolder = AppPreferences.getPhotoSourceFolder(this);
		}

		// A null preference, or one that is no longer a directory, falls back to the root.
		if (currentFolder == null || !currentFolder.isDirectory())
			currentFolder = defaultDirectory;

		currentDirectory = new FolderEntry(this, currentFolder, false);
		currentFolderView = findViewById(R.id.current_folder);
		currentFolderView.setSelected(true);
		listView = findViewById(R.id.folders);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		folderIcon = getResources().getDrawable(R.drawable.fp32);
		folderUpIcon = getResources().getDrawable(R.drawable.folder_up);
		// With neither flag set, the OK button gets no listener here and only cancel acts.
		if (getIntent().hasExtra("settings.action") && getIntent().getBooleanExtra("settings.action", false)) {
			findViewById(R.id.button_ok).setOnClickListener(new FolderSelectionOkListener(this));
			View defaultButton = findViewById(R.id.button_default);
			defaultButton.setVisibility(View.VISIBLE);
			defaultButton.setOnClickListener(new RootFolderClickListener(this));
		} else if (getIntent().hasExtra("settings.photouploadsource") && getIntent().getBooleanExtra("settings.photouploadsource", false)) {
			findViewById(R.id.button_ok).setOnClickListener(new SelectFolderClickListener(this));
			View defaultButton = findViewById(R.id.button_default);
			defaultButton.setVisibility(View.VISIBLE);
			defaultButton.setOnClickListener(new StorageRootClickListener(this));
		}
		findViewById(R.id.button_cancel).setOnClickListener(new CancelClickListener(this));
		populateList();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("extra.currentPath", currentDirectory.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}

	final void populateList() {
		adapter.clearEntries();
		currentFolderView.setText(currentDirectory.getName());
		// Every folder except the root starts with an entry built with the true flag, placed at
		// position 0.
		if (!currentDirectory.equals(defaultDirectory))
			adapter.addEntry(new FolderEntry(this, currentDirectory, true));

		File[] list = currentDirectory.listFiles(new DirectoryFilter(this));
		// listFiles returns null when the directory cannot be read, which leaves only that first
		// entry.
		if (list != null) {
			Arrays.sort(list, new FileNameComparator(this));
			for (int i = 0; i < list.length; i++)
				adapter.addEntry(new FolderEntry(this, list[i], false));
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(0);
		listView.startLayoutAnimation();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// The clicked entry becomes the current directory and the list is rebuilt from it.
		currentDirectory = (FolderEntry) adapter.getItem(position);
		populateList();
	}
}
