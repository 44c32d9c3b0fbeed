package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;
import com.lanladex.android.dialog.FolderSelectionDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's options, opened from the dashboard of a new user and each chosen by taps,
 * then read back where the app reads it: the download folder, how deep folder playback goes, and
 * debug mode (made available by tapping the version seven times).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppDriver.Started {

	@Test
	public void eachOptionIsStoredWhereTheAppReadsIt() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		AndroidPreferences settings = ScreenLockTest.openSettings(app, "fred");

		// Download folder: browse from the default one into its "Saved" folder and take it.
		File saved = new File(AppPreferences.getDownloadFolder(context), "Saved");
		assertTrue(saved.mkdirs());
		ScreenLockTest.tap(settings, "setting_download");
		app.await(FolderSelectionDialog.class);
		ListView list = app.screen().findViewById(R.id.folders);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Saved".equals(((File) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, i);
			}
		}
		app.tap(R.id.button_ok);
		app.await(AndroidPreferences.class);
		assertEquals(saved, AppPreferences.getDownloadFolder(context));
		assertEquals(saved.getPath(), settings.findPreference("setting_download").getSummary().toString());

		// Folder playback: two subfolders deep.
		ScreenLockTest.tap(settings, "setting_recursiveplay");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, AppPreferences.getSongsRecursive(context));

		// Debug mode is hidden until the version row is tapped seven times; the settings close.
		assertNull(settings.findPreference("settings_debugmode"));
		for (int i = 0; i < 7; i++) {
			ScreenLockTest.tap(settings, "setting_version_overview");
		}
		assertEquals(context.getString(R.string.settings_debugmode_enabled), ShadowToast.getTextOfLatestToast());
		app.await(DashboardActivity.class);
		Shadows.shadowOf(app.screen()).clickMenuItem(R.id.menu_settings);
		app.await(AndroidPreferences.class);
		settings = (AndroidPreferences) app.screen();
		CheckBoxPreference debugMode = (CheckBoxPreference) settings.findPreference("settings_debugmode");
		assertFalse(debugMode.isChecked());
		ScreenLockTest.tap(settings, "settings_debugmode");
		assertTrue(debugMode.isChecked());
		assertTrue(AppPreferences.isDebugMode(context));
		assertTrue(GlobalFlags.debuggable);
	}
}
