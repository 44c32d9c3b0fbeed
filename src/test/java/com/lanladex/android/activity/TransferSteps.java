package com.lanladex.android.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadJob;
import com.lanladex.android.service.jobs.uploads.UploadState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The steps the transfer job tests share, each as a new user takes it on the screens, against the
 * storage stand-in: sign in and open "My files", pick a file to upload, read a list's rows, choose
 * from a row's context menu, open the jobs screen, wait for jobs or files. Test data is made here.
 */
public final class TransferSteps {

	static final int[] SIZES = { 1000, 100_000, 2_000_000 };

	private static final String PASSWORD = "transfer-secret-1";

	final AppDriver app;

	/** The steps on the test's app. */
	public TransferSteps(AppDriver app) {
		this.app = app;
	}

	/** A new user: created, signed in, "My files" open. */
	FragmentedListActivity myFiles(String user) throws Exception {
		assertNull(app.createAccount(user, user + "@example.org", PASSWORD));
		app.signInToDashboard(user, PASSWORD);
		return app.openMyFiles();
	}

	/** The folder a new user makes in "My files" for files: the top of "My files" takes folders only. */
	static final String FILES = "Files";

	/** A new user: created, signed in, the folder "Files" made in "My files" and open. */
	FragmentedListActivity filesFolder(String user) throws Exception {
		FragmentedListActivity myFiles = myFiles(user);
		app.newFolder(FILES);
		return openFiles(myFiles);
	}

	/** Opens the folder "Files" from "My files"; returns its list. */
	FragmentedListActivity openFiles(FragmentedListActivity myFiles) throws Exception {
		open(myFiles, FILES);
		return (FragmentedListActivity) app.screen();
	}

	/** A file of random bytes in the device's storage, where a file manager would find it. */
	static File file(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * The app starts anew without its own files (its content cache with them), so every file comes
	 * from the storage service; it signs in by itself.
	 */
	void restartWithoutOwnFiles() throws Exception {
		app.restart(() -> delete(((com.lanladex.android.LanladexApplication) RuntimeEnvironment.getApplication())
				.getExternalFilesRoot()));
		assertNull(app.await(DashboardActivity.class));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	/** Menu "Upload" (which the open folder's menu must offer), "Any file", and the file manager answers with the file. */
	public void upload(File f) throws Exception {
		ResolveInfo manager = new ResolveInfo();
		manager.activityInfo = new ActivityInfo();
		manager.activityInfo.packageName = "org.example.files";
		manager.activityInfo.name = "org.example.files.Pick";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_GET_CONTENT).setType("file/*"), manager);
		Activity screen = app.screen();
		Menu menu = menu(screen);
		assertTrue("no Upload in the menu", menu.findItem(R.id.menu_upload_file).isVisible());
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.menu_upload_file)));
		Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		app.await(FragmentedListActivity.class);
		app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** The screen's options menu as the app makes and prepares it. */
	static Menu menu(Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	static MenuItem menuItem(int id) {
		return new org.robolectric.fakes.RoboMenuItem(id);
	}

	/** The rows of a list as the screen shows them: each row's first text. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(firstText(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** The rows of a folder's list as the screen shows them. */
	static List<String> rows(FragmentedListActivity folder) {
		return rows(list(folder));
	}

	static String firstText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = firstText(((ViewGroup) v).getChildAt(i));
				if (t != null && !t.isEmpty()) {
					return t;
				}
			}
		}
		return null;
	}

	static ListView list(FragmentedListActivity folder) {
		return folder.listFragment.getItemListView();
	}

	/** Taps the row of that name (a folder opens in a new list), then idles until a list shows. */
	void open(FragmentedListActivity folder, String name) throws Exception {
		tapRow(folder, name);
		idleUntil(() -> app.screen() != folder);
		app.await(FragmentedListActivity.class);
	}

	/** Taps the row of that name once the list shows it. */
	void tapRow(FragmentedListActivity folder, String name) throws Exception {
		idleUntil(() -> rows(folder).contains(name));
		ListView list = list(folder);
		int position = rows(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/**
	 * The user goes back to the dashboard and opens "My files" (and "Files" in it, if that was the
	 * list) again until the list shows all the names; returns that list's screen.
	 */
	public FragmentedListActivity awaitListed(FragmentedListActivity folder, List<String> names) throws Exception {
		boolean inFiles = FILES.contentEquals(folder.getTitle());
		for (int tries = 0; !rows(folder).containsAll(names) && tries < 20; tries++) {
			if (inFiles) {
				folder.onBackPressed();
				app.await(FragmentedListActivity.class);
			}
			folder = app.reopenMyFiles();
			folder = inFiles ? openFiles(folder) : folder;
			long end = System.currentTimeMillis() + 3000;
			idleUntil(() -> System.currentTimeMillis() > end);
		}
		return folder;
	}

	/** Opens the jobs screen from the menu and returns its rows. */
	List<String> jobsScreen() throws Exception {
		app.screen().onOptionsItemSelected(menuItem(R.id.menu_joblist));
		app.await(JobsActivity.class);
		return rows(((JobsActivity) app.screen()).getListView());
	}

	/** A long press on the row, then the menu entry with that title. */
	public void contextMenu(ListView list, int position, int title) throws Exception {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		list.createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (list.getContext().getString(title).contentEquals(menu.getItem(i).getTitle())) {
				chosen = menu.getItem(i);
			}
		}
		java.util.List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
		}
		assertTrue("no menu entry " + list.getContext().getString(title) + " in " + titles + " of row " + position, chosen != null);
		((Activity) list.getContext()).onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
		app.await(Activity.class);
	}

	void awaitJobs(UploadState state, int count) throws Exception {
		idleUntil(() -> {
			int n = 0;
			for (UploadJob job : app.service().getUploadManager().jobList.jobs) {
				n += job.getState() == state ? 1 : 0;
			}
			return n >= count;
		});
	}

	/** Waits until the storage service holds what the uploads sent: whole contents, whole blobs. */
	void awaitStored(int contents, int blobs) throws Exception {
		standin.storage.TransferKinds stored = app.server.transfers;
		// a 2 MB blob's blocks take long on a machine busy with other runs
		assertTrue("timed out", app.idleUntil(() -> stored.contents.size() >= contents && stored.blobs.size() >= blobs
				&& stored.blobs.keySet().stream().allMatch(stored::isWhole), 180_000));
	}

	void awaitFile(File f, long size) throws Exception {
		idleUntil(() -> f.isFile() && f.length() == size);
	}

	String awaitDialog() throws Exception {
		idleUntil(() -> app.dialogText() != null);
		return app.dialogText();
	}

	void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
		assertTrue("timed out", app.idleUntil(done, 60_000));
	}
}
