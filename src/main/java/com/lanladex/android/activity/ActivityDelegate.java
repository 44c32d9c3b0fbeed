/*
 * Shared screen behavior that each host activity reaches through a ListHost. It starts and binds
 * LanladexService and keeps a screen-off receiver and a problem receiver registered. It sends
 * users without a session to the login screen and shows service problems as a toast or a dialog.
 * It builds the dialogs the host shows by id and starts the details, file-list, download,
 * settings, jobs and media screens. bindLanladexService and onResume set up the connection and
 * receivers, and unbindLanladexService or logout take them down again. create picks
 * HoneycombActionBarHelper on API 11 and above, so the empty hooks here are what older versions
 * run.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.BooleanCallback;
import com.lanladex.android.ParcelableProblem;
import com.lanladex.android.R;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.dialog.DetailsDialog;
import com.lanladex.android.dialog.FileDownloadDialog;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.streaming.MediaViewActivity;

import app.codec2.Formats;
import torrent.ItemKey;
import torrent.Torrent;

import java.io.File;
import java.util.Calendar;

public class ActivityDelegate implements BooleanCallback {
	private static final boolean TEST_VERSION = false;
	/**
	 * Screen this delegate works for; every Activity call in this class goes through
	 * host.getActivity().
	 */
	protected ListHost host;
	/**
	 * Bound service. onResume checks it for null, but checkLogin and showPendingProblem
	 * dereference it and need it set first.
	 */
	protected LanladexService service;
	private Calendar expiryDate;
	/**
	 * Replaced by a new receiver on each onResume; unbindLanladexService and logout unregister
	 * whichever one is current.
	 */
	private BroadcastReceiver problemReceiver;
	/**
	 * Created in bindLanladexService; onResult unregisters or re-registers this same instance, so
	 * it must exist before onResult runs.
	 */
	private BroadcastReceiver screenOffReceiver;
	/**
	 * One connection object per delegate, so bindService and unbindService are given the same
	 * instance, as the platform needs in order to unbind.
	 */
	private final ServiceConnection serviceConnection;

	/**
	 * Chooses the delegate by API level: 11 and above get HoneycombActionBarHelper, older versions
	 * get this class; outside callers use this because the constructor is protected.
	 */
	public static ActivityDelegate create(final ListHost host) {
		if (Build.VERSION.SDK_INT >= 11) {
			return new HoneycombActionBarHelper(host);
		}
		return new ActivityDelegate(host);
	}

	protected ActivityDelegate(final ListHost host) {
		this.host = host;
		this.serviceConnection = new BoundServiceConnection(this, host);
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/**
	 * Appends a logo button and then a spacer with zero width and weight 1. In a horizontal
	 * LinearLayout the spacer takes the free width and pushes views added after it to the far end.
	 * The layout must contain actionbar_compat, or findViewById returns null and addView fails.
	 */
	public void addActionBarButtons() {
		final Activity activity = host.getActivity();
		ViewGroup btnLayout = activity
				.findViewById(R.id.actionbar_compat);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		btnLayout.addView(new ImageButton(activity, null, R.attr.actionbarCompatLogoStyle));
		View spacing = new View(activity);
		spacing.setLayoutParams(lp);
		btnLayout.addView(spacing);
	}

	/** Checks if the user is logged in */
	public final void checkLogin() {
		// A finishing activity does nothing here, so a closing screen neither reloads its list nor
		// opens the login screen.
		if (!host.getActivity().isFinishing()) {
			// With a session the list is reloaded, and the progress indicator is shown as well
			// while the service reports itself active.
			if (service.isLoggedIn()) {
				host.reloadItems();
				if (service.isActive()) {
					host.showProgress();
				}
			} else if (!(host instanceof LoginActivity)
					&& !(host instanceof ScreenLockActivity)) {
				// The login and lock screens are left out so they never open another login screen
				// over themselves.
				Intent login = new Intent(host.getActivity(), LoginActivity.class);

				// clear the top
				login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				host.getActivity().startActivity(login);
			}
		}
	}

	public final LanladexService getService() {
		return service;
	}

	/**
	 * Shows only the head of the queue; poll removes it, so each call shows at most one problem
	 * and later ones wait for later calls.
	 */
	public final void showPendingProblem() {
		if (service.getProblemQueue().hasProblems()) {
			showProblem(service.getProblemQueue().poll());
		}
	}

	public final void showProblem(final ParcelableProblem problem) {
		// Retryable problems get a long toast. Others go to dialog 9, whose bundle key must match
		// the key createDialog reads back.
		if (problem.isRetryable()) {
			Toast.makeText(host.getActivity(),
					problem.getMessage(host.getActivity()),
					Toast.LENGTH_LONG).show();
		} else {
			Bundle b = new Bundle();
			b.putParcelable("extra.problem", problem);
			host.getActivity().showDialog(9, b);
		}
	}

	protected final void bindLanladexService() {

		Intent intent = new Intent(host.getActivity(), LanladexService.class);
		// Starting the service before binding keeps it running after unbindService, since a
		// started service lives until it is stopped; BIND_AUTO_CREATE creates it if it is not
		// running yet.
		host.getActivity().startService(intent);
		host.getActivity().bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
		IntentFilter iF = new IntentFilter();
		iF.addAction(Intent.ACTION_SCREEN_OFF);

		// Unregistered again in unbindLanladexService, in logout, or when onResult receives true.
		screenOffReceiver = new ScreenOffReceiver(this);
		host.getActivity().registerReceiver(screenOffReceiver, iF);
		LanladexApplication.postEvent(this);

	}

	public final LanladexApplication getLanladexApplication() {
		return (LanladexApplication) host.getActivity().getApplication();
	}

	public final void unbindLanladexService() {
		host.getActivity().unbindService(serviceConnection);

		// The receivers are unregistered after the unbind; if one was never registered, the
		// exception is swallowed and the next step still runs.
		try {
			host.getActivity().unregisterReceiver(problemReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver may have not been registered
		} catch (NullPointerException e) {
			// Receiver may have not been registered
		}
		try {
			host.getActivity().unregisterReceiver(screenOffReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver may have not been registered
		}
	}

	/**
	 * Request codes 1 and 4 behave alike. When the child returns RESULT_FIRST_USER, this activity
	 * returns the same code and finishes, so the result passes back to its own caller, which can
	 * do the same. Code 1 is used by showDetails, openFileList and the settings menu item.
	 */
	public final void handleResult(final int requestCode,
			final int resultCode) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				host.getActivity().setResult(Activity.RESULT_FIRST_USER);
				host.getActivity().finish();
			}
		} else if (requestCode == 4) {
			if (resultCode == Activity.RESULT_FIRST_USER) {
				host.getActivity().setResult(Activity.RESULT_FIRST_USER);
				host.getActivity().finish();
			}
		}
	}

	public final void showDetails(final Torrent job) {
		// The torrent's info hash bytes go as extra.itemUniqueKey. It is started with request code
		// 1, so handleResult sees its result.
		Intent i = new Intent(host.getActivity(), DetailsDialog.class);

		i.putExtra("extra.itemUniqueKey", job.getInfoHash().toBytes());
		i.putExtra("extra.itemName", job.getName());
		host.getActivity().startActivityForResult(i, 1);
	}

	public final void openFileList(final ItemKey key, final HomeScope scope) {
		openFileList(key, scope, null);
	}

	
	public final void openFileList(final ItemKey key,
			final HomeScope scope, Integer selectedId) {
		// key and selectedId are optional and are left out of the intent when null. scope is
		// required, because scope.getId() is called on it. TreeFragment.setupViews reads
		// extra.itemListId as its root id and uses 0 when it is absent.
		Intent i = new Intent(host.getActivity(),
				FragmentedListActivity.class);
		if (key != null) {
			i.putExtra("extra.itemKey", key.toBytes());
		}
		if (selectedId != null) {
			i.putExtra("extra.itemListId", selectedId.intValue());
		}
		i.putExtra("extra.scope", scope.getId());
		host.getActivity().startActivityForResult(i, 1);
	}

	public final void logout() {
		LanladexApplication.resume();

		// Log out
		getLanladexApplication().getSessionManager().logout(host.getActivity());

		// Both receivers are dropped after the session ends; a receiver that was never registered
		// is ignored.
		try {
			host.getActivity().unregisterReceiver(problemReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver may have not been registered
		}
		try {
			host.getActivity().unregisterReceiver(screenOffReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver may have not been registered
		}
	}

	/**
	 * pauseSync, resumeSync and stopSync only forward to the session manager with the host
	 * activity and need nothing from the bound service.
	 */
	public final void pauseSync() {
		getLanladexApplication().getSessionManager().pauseSync(host.getActivity());
	}

	public final void resumeSync() {
		getLanladexApplication().getSessionManager().resumeSync(host.getActivity());
	}

	public final void stopSync() {
		getLanladexApplication().getSessionManager().stopSync(host.getActivity());
	}

	/** Before API 11 there is no action bar to set up. */
	public void setupActionBar() {
	}

	/** Before API 11 the options menu is rebuilt each time it opens, so nothing is invalidated. */
	public void invalidateMenu() {
	}

	/** When the user last touched or typed on any screen (Time.millis()). */
	private static volatile long lastUserInteraction;

	/** Every touch or key event on a screen of the app is stamped here. */
	public static void notifyUserInteraction() {
		// Written from any thread; volatile makes the newest stamp visible to readers on other
		// threads.
		lastUserInteraction = sys.Time.millis();
	}

	/** Same stamp, reported by list screens. */
	public static void markUserActivity() {
		notifyUserInteraction();
	}

	/**
	 * Returns 0 until the first notifyUserInteraction call, since the static field starts at its
	 * default.
	 */
	public static long getLastUserInteraction() {
		return lastUserInteraction;
	}

	/** Asks the host screen to refresh its content. */
	public void refresh() {
		host.refresh();
	}

	public static void prepare() {

	}

	public final void onResume() {
		LanladexApplication.pause();
		// The session manager is told only when the screen is not finishing, and syncWithService
		// also needs the service to be set.
		if (!host.getActivity().isFinishing()) {
			getLanladexApplication().getSessionManager().onActivityResumed(host.getActivity());
			if (service != null) {
				host.syncWithService();
			}
		}

		// Register for problem messages
		problemReceiver = new MessageBroadcastReceiver(this);
		IntentFilter problemFilter = new IntentFilter();
		problemFilter.addAction("com.lanladex.android.intent.action.blockeduser");
		problemFilter.addAction("com.lanladex.android.intent.action.problem");
		// A new receiver is made on every resume and kept in problemReceiver for later
		// unregistering.
		host.getActivity().registerReceiver(problemReceiver, problemFilter);

		expiryDate = Calendar.getInstance();
		expiryDate.set(2012, 3, 3);

		if (TEST_VERSION
				&& System.currentTimeMillis() >= expiryDate.getTimeInMillis()) {
			host.getActivity().showDialog(999);
		}

		// Detaches any activity from the edit database, when both the service and its edit
		// database exist.
		if (service != null && service.getEditDatabase() != null) {
			service.getEditDatabase().setActivity(null);
		}
	}

	/** Creates the dialogs shown by the host activity */
	public final Dialog createDialog(final int id, final Bundle args) {
		// Returns null for any id other than 9, 999 and 7.
		switch (id) {
		case 9: {
			// Dialog 9 needs args holding extra.problem, as showProblem supplies. It cannot be
			// cancelled, so its OK button with RemoveDialogListener is how it closes.
			ParcelableProblem problem = args.getParcelable("extra.problem");
			AlertDialog.Builder builder = new AlertDialog.Builder(
					host.getActivity());
			builder.setTitle(problem.getTitle(host.getActivity()));
			builder.setMessage(problem.getMessage(host.getActivity()));
			builder.setCancelable(false);
			builder.setNeutralButton(android.R.string.ok,
					new RemoveDialogListener(this));

			return builder.create();
		}
		case 999:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					host.getActivity());
			builder2.setCancelable(false);
			builder2.setTitle("Test version");
			builder2.setMessage("This test version was only valid until "
					+ Formats.formatRelativeDate(expiryDate.getTimeInMillis())
					+ " Uninstall the app and download the official version"
					+ " from the Android Market.");
			builder2.setNeutralButton(
					host.getActivity().getString(R.string.button_shutdown),
					new ExitClickListener(this));

			return builder2.create();
		// Shown by the sign-out menu item while LogoutTask runs; it cannot be cancelled.
		case 7:
			ProgressDialog progressDialog = new ProgressDialog(
					host.getActivity());
			progressDialog.setProgress(0);
			progressDialog.setMessage(host.getActivity().getString(
					R.string.logging_out));
			progressDialog.setCancelable(false);
			return progressDialog;
		default:
			return null;
		}
	}

	public final boolean onOptionsItemSelected(
			final MenuItem item) {
		// Returns true for settings, job list and sign-out, and false otherwise, so the caller can
		// pass other items on.
		switch (item.getItemId()) {
		case R.id.menu_settings: {
			Intent i = new Intent(host.getActivity(),
					AndroidPreferences.class);

			// Settings start with request code 1, so handleResult finishes this screen when
			// settings return RESULT_FIRST_USER.
			host.getActivity().startActivityForResult(i,
					1);
			return true;
		}
		case R.id.menu_joblist: {
			Intent jobsIntent = new Intent(host.getActivity(), JobsActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a JobsActivity already in the task and closes the
			// screens above it, instead of starting a second copy.
			jobsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			host.getActivity().startActivity(jobsIntent);
			return true;
		}
		case R.id.menu_signout: {
			// The progress dialog is shown before the task starts, so it is up for the whole
			// logout.
			host.getActivity().showDialog(7);
			new LogoutTask(service, getLanladexApplication(),
					host).execute();
			return true;
		}
		default:
			return false;
		}
	}

	public final void downloadFile(ItemKey itemId, String fileName, long fileSize, boolean openAfterDownload, boolean editMode, boolean createNew) {
		// Saves under the same name the item has remotely; see downloadFileTo.
		downloadFileTo(itemId, fileName, fileName, fileSize, openAfterDownload, editMode, createNew);
	}
	
	public final void downloadFileTo(ItemKey itemId, String fileName, String savedAs, long fileSize, boolean openAfterDownload, boolean editMode, boolean createNew) {
		File fileDirectory;
		// With openAfterDownload the file goes to the user's download folder. Otherwise it goes to
		// the app's edit directory and createNew is forced true. For example, downloadFile(key,
		// "a.txt", 10, false, true, false) targets editDir/a.txt with extra.overwriteFile true.
		if (openAfterDownload) {
			fileDirectory = AppPreferences.getDownloadFolder(host
					.getActivity());
		} else {
			fileDirectory = getLanladexApplication().getEditDir();
			createNew = true;
		}
		// Only fileName sets the local file name; savedAs is sent separately as
		// extra.lanladexFileName.
		File newFile = new File(fileDirectory, fileName);
		Intent downloadIntent = new Intent(host.getActivity(),
				FileDownloadDialog.class);
		downloadIntent.putExtra("extra.localFilePath",
				newFile.getAbsolutePath());
		downloadIntent.putExtra("extra.keepFile", openAfterDownload);
		downloadIntent.putExtra("extra.editFile", editMode);
		downloadIntent.putExtra("extra.itemUniqueKey", itemId
				.toBytes());
		downloadIntent.putExtra("extra.lanladexFileName", savedAs);
		downloadIntent.putExtra("extra.itemSize", fileSize);
		downloadIntent.putExtra("extra.overwriteFile", createNew);
		host.getActivity().startActivity(downloadIntent);
	}

	@Override
	public final void onResult(boolean value) {
		// true locks the session and drops the screen-off receiver; false registers that same
		// receiver again.
		if (value) {
			getLanladexApplication().getSessionManager().lock();
			try {
				host.getActivity().unregisterReceiver(screenOffReceiver);
			} catch (IllegalArgumentException e) {
				// Receiver may have not been registered
			}
		} else {
			IntentFilter iF = new IntentFilter();
			iF.addAction(Intent.ACTION_SCREEN_OFF);
			host.getActivity().registerReceiver(screenOffReceiver, iF);
		}
	}

	public final void openMediaView(ItemKey itemId) {
		Intent i = new Intent(host.getActivity(), MediaViewActivity.class);

		// Only the item key bytes are passed; the media screen gets nothing else from here.
		i.putExtra("extra.itemUniqueKey", itemId.toBytes());
		host.getActivity().startActivity(i);
	}

}
