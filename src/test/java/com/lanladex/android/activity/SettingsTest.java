package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.GlobalFlags;
import com.lanladex.android.R;
import com.lanladex.android.dialog.FolderSelectionDialog;
import com.lanladex.android.service.LanladexService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's options, each chosen by taps and read back where the app reads it: the
 * download folder, how deep folder playback goes, and debug mode (made available by tapping the
 * version seven times).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void eachOptionIsStoredWhereTheAppReadsIt() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, LanladexService.class);
		LanladexService service = Robolectric.buildService(LanladexService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(bind));
		ActivityController<AndroidPreferences> settings = Robolectric.buildActivity(AndroidPreferences.class).setup();

		// Download folder: browse from the default one into its "Saved" folder and take it.
		File saved = new File(AppPreferences.getDownloadFolder(app), "Saved");
		assertTrue(saved.mkdirs());
		settings.pause();
		FolderSelectionDialog folders = Robolectric.buildActivity(FolderSelectionDialog.class,
				ScreenLockTest.tap(settings.get(), "setting_download")).setup().get();
		ListView list = folders.findViewById(R.id.folders);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("Saved".equals(((File) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, i);
			}
		}
		folders.findViewById(R.id.button_ok).performClick();
		assertTrue(folders.isFinishing());
		settings.resume();
		assertEquals(saved, AppPreferences.getDownloadFolder(app));
		assertEquals(saved.getPath(), settings.get().findPreference("setting_download").getSummary().toString());

		// Folder playback: two subfolders deep.
		ScreenLockTest.tap(settings.get(), "setting_recursiveplay");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(2, AppPreferences.getSongsRecursive(app));

		// Debug mode is hidden until the version row is tapped seven times.
		assertNull(settings.get().findPreference("settings_debugmode"));
		for (int i = 0; i < 7; i++) {
			ScreenLockTest.tap(settings.get(), "setting_version_overview");
		}
		assertEquals(app.getString(R.string.settings_debugmode_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(settings.get().isFinishing());
		settings = Robolectric.buildActivity(AndroidPreferences.class).setup();
		CheckBoxPreference debugMode = (CheckBoxPreference) settings.get().findPreference("settings_debugmode");
		assertFalse(debugMode.isChecked());
		ScreenLockTest.tap(settings.get(), "settings_debugmode");
		assertTrue(debugMode.isChecked());
		assertTrue(AppPreferences.isDebugMode(app));
		assertTrue(GlobalFlags.debuggable);
	}
}
