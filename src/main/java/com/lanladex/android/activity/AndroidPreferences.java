/*
 * Settings screen built from the preferences XML resource, with its titles, summaries and
 * listeners filled in from AppPreferences on every resume. Lifecycle hooks pass service binding,
 * login and sync steps to an ActivityDelegate. The delegate calls back through the ListHost
 * methods, and reloadItems is the step that needs a live session. It registers this activity as a
 * SessionListener on the pair manager, reads storage quota and sets up the camera-upload entries.
 * onStop removes that listener again, and session callbacks are posted to the UI thread as
 * RefreshRunnable2.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import camera.CameraSupport;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.LanladexService;
import app.error.FlaggedException;
import app.codec2.Formats;
import app.runtime.RuntimeContext;
import session.SessionListener;
import session.SessionView;

public class AndroidPreferences extends PreferenceActivity implements ListHost, SessionListener {

	/**
	 * Created in onCreate; every lifecycle hook and ListHost callback goes through it, so it must
	 * exist before any of them runs.
	 */
	ActivityDelegate activityHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper = ActivityDelegate.create(this);
		activityHelper.bindLanladexService();
		((LanladexApplication) super.getApplication()).putContext(getClass().getCanonicalName(), this);
		// Must run before onResume, which looks up keys such as "setting_download" and calls
		// methods on the results without null checks.
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		activityHelper.logout();
		super.onPause();
	}

	@Override
	protected void onStop() {
		activityHelper.pauseSync();
		// getSession() is only reached when hasSession() is true; this removes the listener that
		// reloadItems added, so session changes stop refreshing a stopped screen.
		if (RuntimeContext.isActive() && activityHelper.getService().hasSession()) {
			activityHelper.getService().getSession().config.getPairManager().removeListener(this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		activityHelper.unbindLanladexService();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		activityHelper.resumeSync();
		super.onUserLeaveHint();
	}

	@Override
	public void onBackPressed() {
		activityHelper.stopSync();
		super.onBackPressed();
	}

	/**
	 * Reset to zero at the start of every onResume.
	 */
	int resumeCount = 0;

	@Override
	@SuppressWarnings("deprecation")
	protected void onResume() {
		resumeCount = 0;
		activityHelper.onResume();

		Preference downloadPreference = getPreferenceScreen().findPreference("setting_download");
		String path = AppPreferences.getDownloadFolder(this).getAbsolutePath();
		downloadPreference.setSummary(path);
		downloadPreference.setTitle(R.string.settings_download);

		updateDebugModePref();

		Preference versionPreference = getPreferenceScreen().findPreference("setting_version_overview");
		versionPreference.setTitle(R.string.settings_version);
		String versionString = getVersionText();
		versionPreference.setSummary(versionString);

		versionPreference.setOnPreferenceClickListener(new DebugModeClickListener(this));

		Preference lockPreference = getPreferenceScreen().findPreference("setting_lock");
		// Lock title and summary, and whether the clear and timeout entries are enabled, all
		// follow whether a PIN is stored; without a PIN both of those entries are greyed out.
		if (AppPreferences.hasPin(this)) {
			lockPreference.setTitle(R.string.settings_lock_active);
			lockPreference.setSummary(R.string.settings_lock_summary_active);
		} else {
			lockPreference.setTitle(R.string.settings_lock_inactive);
			lockPreference.setSummary(R.string.settings_lock_summary_inactive);
		}
		Preference lockClearPreference = getPreferenceScreen().findPreference("setting_lock_clear");
		lockClearPreference.setEnabled(AppPreferences.hasPin(this));

		ListPreference timeoutPreference = (ListPreference) getPreferenceScreen().findPreference("setting_timeout");
		timeoutPreference.setEnabled(AppPreferences.hasPin(this));

		String immediately = getString(R.string.settings_timeout_immediately);
		String summaryTimeout = getString(R.string.settings_timeout_summary);
		// Entries and entry values are parallel arrays: index 0 shows the "immediately" text with
		// value "0", and index 2 shows summaryTimeout formatted with 5 with value "5".
		timeoutPreference.setEntries(new String[] { immediately, String.format(summaryTimeout, 3), String.format(summaryTimeout, 5), String.format(summaryTimeout, 10), String.format(summaryTimeout, 15),
				String.format(summaryTimeout, 30), String.format(summaryTimeout, 60) });
		timeoutPreference.setEntryValues(new String[] { 0 + "", 3 + "", 5 + "", 10 + "", 15 + "", 30 + "", 60 + "" });
		// The default only applies when nothing is stored; setValue on the next line overwrites it
		// with the stored timeout.
		timeoutPreference.setDefaultValue(3 + "");

		timeoutPreference.setValue(Long.toString(AppPreferences.getTimeout(this)));
		// A stored 0 shows the "immediately" text; any other value, such as 10, shows
		// summaryTimeout formatted with that number.
		timeoutPreference.setSummary(AppPreferences.getTimeout(this) == 0 ? immediately : String.format(summaryTimeout, AppPreferences.getTimeout(this)));

		// The listener gets both display strings so it can rebuild the summary the same way after
		// the user picks a new value.
		timeoutPreference.setOnPreferenceChangeListener(new CacheSizeChangeListener(this, timeoutPreference, immediately, summaryTimeout));

		Preference storageRedeemPreference = getPreferenceScreen().findPreference("setting_storage_redeem");
		storageRedeemPreference.setOnPreferenceClickListener(new RedeemClickListener(this));

		Preference storageBuyPreference = getPreferenceScreen().findPreference("setting_storage_buy");
		// On devices whose manufacturer string matches the checked value, ignoring case, the buy
		// entry is removed from the storage category instead of being wired to a purchase
		// listener; the null checks cover either key being absent.
		if (!"Amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
			storageBuyPreference.setTitle(R.string.settings_storage_buy_more);
			storageBuyPreference.setOnPreferenceClickListener(new PurchaseStorageClickListener(this));
		} else {
			PreferenceCategory storageCategory = (PreferenceCategory) findPreference("settings_category_storage");
			if (storageCategory != null && storageBuyPreference != null) {
				storageCategory.removePreference(storageBuyPreference);
			}
		}

		Preference sendLogPreference = getPreferenceScreen().findPreference("setting_send_log");
		// After the entry is removed on an earlier resume, findPreference no longer finds it, so
		// this null check makes later resumes skip the block.
		if (sendLogPreference != null) {
			if (AppPreferences.isDebugModeAvailable(this)) {
				sendLogPreference.setOnPreferenceClickListener(new ShowDialogClickListener2(this));
			} else {
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("settings_category_general");
				generalCategory.removePreference(sendLogPreference);
			}
		}

		ListPreference recursivePlayPreference = (ListPreference) getPreferenceScreen().findPreference("setting_recursiveplay");
		final int recursivePlay = AppPreferences.getSongsRecursive(this);
		recursivePlayPreference.setValue(Integer.toString(recursivePlay));
		// A stored 0 shows the "none" text; a value such as 5 fills the settings_recursiveplay_max
		// format with 5.
		recursivePlayPreference.setSummary(recursivePlay == 0 ? getString(R.string.settings_recursiveplay_none) : getString(R.string.settings_recursiveplay_max, recursivePlay));
		recursivePlayPreference.setOnPreferenceChangeListener(new RecursivePlayChangeListener(this, recursivePlayPreference));
		// The framework's resume runs only after every preference has been configured.
		super.onResume();
	}

	/**
	 * Keeps the debug checkbox only when debug mode is available and otherwise removes it; the
	 * null check makes repeated calls harmless after removal.
	 */
	final void updateDebugModePref() {
		CheckBoxPreference debugModePreference = (CheckBoxPreference) getPreferenceScreen().findPreference("settings_debugmode");
		if (debugModePreference != null) {
			if (AppPreferences.isDebugModeAvailable(this)) {
				debugModePreference.setChecked(AppPreferences.isDebugMode(this));
				debugModePreference.setOnPreferenceChangeListener(new BooleanPreferenceChangeListener(this));
			} else {
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("settings_category_general");
				generalCategory.removePreference(debugModePreference);
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Every result goes to the delegate first. For request 4, RESULT_OK starts the session
		// manager, and RESULT_FIRST_USER is passed back to this screen's caller before finishing.
		// Request 1 re-reads the camera-upload checkbox.
		activityHelper.handleResult(requestCode, resultCode);
		if (requestCode == 4) {
			if (resultCode == RESULT_OK) {
				((LanladexApplication) super.getApplication()).getSessionManager().start();
			} else if (resultCode == RESULT_FIRST_USER) {
				setResult(RESULT_FIRST_USER);
				finish();
			}
		} else if (requestCode == 1) {
			updateCameraUploadPref();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public final void onChanged() {
		// runOnUiThread queues the refresh when called from another thread, so the preference
		// views are only touched on the UI thread.
		runOnUiThread(new RefreshRunnable2(this));
	}

	@Override
	public final void onPendingChanged() {
		// Pending changes trigger the same refresh as committed ones.
		onChanged();
	}

	/**
	 * Builds "versionName (versionCode)" from the package info, for example "2.1 (21)"; if the
	 * package lookup throws, it returns "not available".
	 */
	private String getVersionText() {
		String versionString = "not available";
		try {
			versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionString;
	}

	/**
	 * Opens a session view through the service's sync manager and shows total used bytes as the
	 * title and file sizes as the summary; a FlaggedException leaves the preference text as it
	 * was.
	 */
	final void updateStorageUsage() {
		Preference storageOverviewPreference = getPreferenceScreen().findPreference("setting_storage_overview");
		try {
			final SessionView session = activityHelper.getService().getSyncManager().openSession();
			storageOverviewPreference.setTitle(String.format(getString(R.string.settings_storage_total), Formats.formatBytes(session.getQuota().getTotalUsed())));
			storageOverviewPreference.setSummary(String.format(getString(R.string.settings_storage_used), Formats.formatBytes(session.getQuota().getFileSizes())));
		} catch (FlaggedException e) {
		}
	}

	@SuppressWarnings("deprecation")
	private void updateCameraUploadPref() {
		Preference pictureCategory = findPreference("settings_category_pictures");
		CheckBoxPreference cameraUploadPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_uploads_camera");
		Preference noCameraUploadPreference = getPreferenceScreen().findPreference("setting_uploads_nocamera");
		if (CameraSupport.isSupported(this)) {
			cameraUploadPreference.setPersistent(false);
			if (AppPreferences.isPhotoUploadEnabled(this)) {
				cameraUploadPreference.setChecked(true);
			} else {
				cameraUploadPreference.setChecked(false);
			}
			cameraUploadPreference.setOnPreferenceClickListener(new AutoUploadClickListener(this, cameraUploadPreference));
		}
	}

	@Override
	public final Activity getActivity() {
		return this;
	}

	@Override
	public final void refresh() {
		// A refresh here only asks the delegate to check the login state.
		activityHelper.checkLogin();
	}

	@Override
	public final void showProgress() {
	}

	@SuppressWarnings("deprecation")
	@Override
	public final void reloadItems() {
		// Registers for session changes; onStop removes this registration.
		activityHelper.getService().getSession().config.getPairManager().addListener(this);
		updateStorageUsage();
		PreferenceCategory pictureCategory = (PreferenceCategory) findPreference("settings_category_pictures");
		CheckBoxPreference cameraUploadPreference = (CheckBoxPreference) getPreferenceScreen().findPreference("setting_uploads_camera");
		Preference noCameraUploadPreference = getPreferenceScreen().findPreference("setting_uploads_nocamera");
		// Keeps only the camera entry that applies: with camera support the "no camera" note is
		// removed, and without it the upload checkbox is removed.
		if (CameraSupport.isSupported(this)) {
			if (noCameraUploadPreference != null) {
				pictureCategory.removePreference(noCameraUploadPreference);
			}
		} else if (cameraUploadPreference != null) {
			pictureCategory.removePreference(cameraUploadPreference);
		}
		updateCameraUploadPref();
	}

	@Override
	public final void syncWithService() {
		// Shows any problem the delegate has pending from the service.
		activityHelper.showPendingProblem();
	}

	public final LanladexService getLanladexService() {
		return activityHelper.getService();
	}
}
