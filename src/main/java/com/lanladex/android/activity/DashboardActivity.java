/*
 * Home screen whose four buttons (my files, contacts, groups, devices) start hidden and are shown
 * once the service is ready. showProgress attaches three listener fields: one to the account root
 * and root folder, one to the pair manager and one to the device cache. Their callbacks lead to
 * the post methods, which put refresh runnables on the UI thread. Registering for ROOF_INITIALIZED
 * covers a device cache that appears after showProgress, and onDestroy unregisters that event and
 * removes the listeners. Intents flagged as coming from a notification open JobsActivity.
 */
package com.lanladex.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import camera.CameraSupport;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.service.jobs.uploads.JobRegistry;
import app.node.ClientContext;
import app.device3.ConnectionAction;
import app.error.FlaggedException;
import app.event2.EventListener;
import app.event2.EventType;
import session.SessionListener;
import pool.TaskExecutor;
import app.transfer.TransferListener;

import java.util.EnumSet;

public class DashboardActivity extends BaseActivity implements EventListener {

	/**
	 * Added to the pair manager in showProgress and removed in onDestroy.
	 */
	private final SessionListener rootListener = new DashboardRefreshListener(this);
	/**
	 * Added to the account root and its root folder in showProgress.
	 */
	private final TransferListener serviceListener = new DashboardGeneralChangeListener(this);
	/**
	 * Added to the device cache as a discovery listener, either in showProgress or when
	 * ROOF_INITIALIZED arrives.
	 */
	private final ConnectionAction jobListener = new DashboardStateListener(this);

	/**
	 * runOnUiThread runs the runnable at once on the UI thread and queues it from any other
	 * thread, so callers on any thread can use this and postUiRefresh.
	 */
	final void postUiUpdate() {
		runOnUiThread(new DashboardRefreshRunnable(this));
	}

	final void postUiRefresh() {
		runOnUiThread(new DashboardStatusRunnable(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInfl = getMenuInflater();
		// Four menu resources are inflated in this order; only refresh is handled here, and the
		// other items fall through to the superclass.
		menuInfl.inflate(R.menu.refresh_menu_item, menu);
		menuInfl.inflate(R.menu.jobs_menu_item, menu);
		menuInfl.inflate(R.menu.preferences_menu_item, menu);
		menuInfl.inflate(R.menu.sign_out_menu_item, menu);
		return true;
	}

	@Override
	public final void reloadItems() {
		super.reloadItems();
		refreshViewOnUiThread();
		// The default folders task runs only when the intent flags a new account and
		// AppPreferences still treats this user name (the one logged in with) as new.
		boolean newAccount = getIntent() != null && getIntent().getBooleanExtra("extra.newAccount", false)
				&& AppPreferences.isNewAccount(this, AppPreferences.getUsername(this));
		if (newAccount) {
			TaskExecutor.submitImmediate(new DefaultUserFoldersRunnable(this));
		}
		// Marking the account as seen comes after the check above, so this reload still sees the
		// account as new.
		AppPreferences.markAccountAsSeen(this, AppPreferences.getUsername(this));
	}

	final void refreshViewOnUiThread() {
		runOnUiThread(new DashboardFilesButtonUpdater(this));
	}

	@Override
	public final void showProgress() {
		super.showProgress();
		// The device cache may still be null here. Registering for ROOF_INITIALIZED lets onEvent
		// attach jobListener (device discovery refreshes the home buttons) once it exists.
		getLanladexService().getApp().getEventManager().register(this, EnumSet.of(EventType.ROOF_INITIALIZED));

		ClientContext accountPeek = getLanladexService().getAccount();
		// The account's root container and its own root folder both report changes to the buttons.
		accountPeek.getRoot().getListeners().add(serviceListener);
		accountPeek.getRootFolder().getListeners().add(serviceListener);
		getLanladexService().getSession().config.getPairManager().addListener(rootListener);
		if (getLanladexService().getDeviceCache() != null) {
			getLanladexService().getDeviceCache().addDiscoveryListener(jobListener);
		}
		// My files is shown whenever the service is ready; the other three buttons depend on
		// account and device data.
		findViewById(R.id.home_btn_myfiles).setVisibility(View.VISIBLE);
		updateContactsButton();
		updateGroupsButton();
		updateDevicesButton();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// The same runnable that postUiRefresh posts to the UI thread is run here through
			// TaskExecutor instead.
			TaskExecutor.submitImmediate(new DashboardStatusRunnable(this));
			break;
		default:
			back = super.onOptionsItemSelected(item);
			break;
		}

		return back;
	}

	@Override
	public void onResume() {
		// The changelog dialog and the photo-upload question never appear on the same resume; the
		// question is only considered when no changelog is due.
		if (AppPreferences.isOlderThanLastVersion(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(getString(R.string.changelog_title));
			View view = getLayoutInflater().inflate(R.layout.changelog_dialog, null);
			TextView text = view.findViewById(R.id.changelog);
			// Each changelog entry is a bold bullet title, a line break, its text and a blank
			// line, rendered with Html.fromHtml.
			String changelog = "<b>&middot; " + getString(R.string.changelog_title_1) + "</b><br /> " + getString(R.string.changelog_text_1) + "<br /><br />";
			changelog += "<b>&middot; " + getString(R.string.changelog_title_2) + "</b><br /> " + getString(R.string.changelog_text_2) + "<br /><br />";
			text.setText(Html.fromHtml(changelog));
			builder.setView(view);
			builder.setNeutralButton(android.R.string.ok, new DashboardConfirmClickListener(this));
			builder.setOnCancelListener(new DashboardCancelListener(this));
			builder.show();
		} else {
			if (AppPreferences.shouldAskPhotoUpload(this)) {
				// The flag is cleared before asking, so the question is not repeated on a later
				// resume even on devices where askCameraUpload shows nothing.
				AppPreferences.clearAskPhotoUpload(this);
				askCameraUpload();
			}
		}

		super.onResume();
	}

	final void askCameraUpload() {
		if (CameraSupport.isSupported(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_ask_camera_upload_message)
					.setTitle(R.string.dialog_ask_camera_upload_title)
					.setPositiveButton(R.string.dialog_ask_camera_upload_button_enable, new OpenAutoUploadWizardListener(this))
					.setNegativeButton(R.string.dialog_ask_camera_upload_button_disable, new DashboardDialogClickListener(this));
			builder.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The event registration is removed unconditionally. Listener removal happens only while a
		// session exists, and a FlaggedException is swallowed so super.onDestroy still runs.
		getLanladexService().getApp().getEventManager().unregister(this, EnumSet.of(EventType.ROOF_INITIALIZED));
		if (getLanladexService().getSession() != null) {
			try {
				getLanladexService().getAccountInfo().getListeners().remove(serviceListener);
				getLanladexService().getAccount().getRootFolder().getListeners().remove(serviceListener);
				getLanladexService().getSession().config.getPairManager().removeListener(rootListener);
				if (getLanladexService() != null) {
					if (getLanladexService().getDeviceCache() != null) {
						getLanladexService().getDeviceCache().getSettings().getDevicesNode().getListeners().remove(serviceListener);
					}
				}
			} catch (FlaggedException e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);

		final View myfilesButton = findViewById(R.id.home_btn_myfiles);
		// Each button starts hidden until showProgress and the update methods decide its
		// visibility.
		myfilesButton.setVisibility(View.GONE);
		myfilesButton.setOnClickListener(new DashboardBackClickListener(this));

		final View contactsButton = findViewById(R.id.home_btn_contacts);
		contactsButton.setVisibility(View.GONE);
		contactsButton.setOnClickListener(new DashboardForwardClickListener(this));

		final View groupsButton = findViewById(R.id.home_btn_groups);
		groupsButton.setVisibility(View.GONE);
		groupsButton.setOnClickListener(new ClearCacheAndHideListener(this));

		final View devicesButton = findViewById(R.id.home_btn_devices);
		devicesButton.setVisibility(View.GONE);
		devicesButton.setOnClickListener(new ClearCacheAndShowListener(this));

		// init runs before getInstance is used below.
		JobRegistry.init();
		// For a notification launch, JobsActivity is always started, and when the registry already
		// has jobs this dashboard also finishes.
		if (getIntent().hasExtra("extra.isNotification")) {// handle notification intent
			if (!JobRegistry.getInstance().getJobs().isEmpty()) {
				finish();
			}
			startActivity(new Intent(this, JobsActivity.class));
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {

		// handle notification intent
		if (intent.hasExtra("extra.isNotification")) {
			startActivity(new Intent(this, JobsActivity.class));
		}
		super.onNewIntent(intent);
	}

	final void updateGroupsButton() {
		final View groupsButton = findViewById(R.id.home_btn_groups);
		try {
			// Visible only when the account info has at least one child; a FlaggedException hides
			// the button.
			if (getLanladexService().getAccountInfo().getChildren().size() == 0) {
				groupsButton.setVisibility(View.GONE);
			} else {
				groupsButton.setVisibility(View.VISIBLE);
			}
		} catch (FlaggedException e) {
			groupsButton.setVisibility(View.GONE);
		}
	}

	final void updateContactsButton() {
		final View contactsButton = findViewById(R.id.home_btn_contacts);
		try {
			// Visible only when the account info has any elements; a FlaggedException hides the
			// button.
			if (getLanladexService().getAccountInfo().getAllElements().isEmpty()) {
				contactsButton.setVisibility(View.GONE);
			} else {
				contactsButton.setVisibility(View.VISIBLE);
			}
		} catch (FlaggedException e) {
			contactsButton.setVisibility(View.GONE);
		}
	}

	final void refreshHomeButtons() {
		runOnUiThread(new DashboardUpdateRunnable(this));
	}

	final void updateDevicesButton() {
		final View deviceBtn = findViewById(R.id.home_btn_devices);
		LanladexService service = getLanladexService();
		// Needs a service, a problem queue, a device cache and at least one stored device; if any
		// of these is missing, the button is hidden.
		if (service != null && service.getProblemQueue() != null && service.getDeviceCache() != null && !service.getDeviceCache().getStorage().listDevices().isEmpty()) {
			deviceBtn.setVisibility(View.VISIBLE);
		} else {
			deviceBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public final void onEvent(EventType event, Object param) {
		// Refreshes the buttons on the UI thread and attaches jobListener now that the device
		// cache may exist.
		if (event == EventType.ROOF_INITIALIZED) {
			refreshHomeButtons();
			if (getLanladexService().getDeviceCache() != null) {
				getLanladexService().getDeviceCache().addDiscoveryListener(jobListener);
			}
		}
	}
}
