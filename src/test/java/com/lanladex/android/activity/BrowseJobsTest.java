package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.dialog.RenameDialog;

import ui.adapter.FileBrowserAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The browse jobs from the app's start, as a new user would, against the storage stand-in: the
 * files list, folder actions, trash.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest extends AppDriver.Started {

	private TransferSteps steps;

	@Before
	public void steps() {
		steps = new TransferSteps(app);
	}

	@Test
	public void dashboardShowsTheUsersFilesButtonRefreshesAndOpensTheList() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		list.onBackPressed();
		assertNull(app.await(DashboardActivity.class));
		Shadows.shadowOf(app.screen()).clickMenuItem(R.id.menu_refresh);
		assertNull(app.await(DashboardActivity.class));
		TextView files = app.screen().findViewById(R.id.home_btn_myfiles);
		assertEquals(View.VISIBLE, files.getVisibility());
		assertEquals("alice", files.getText().toString());
		for (int hidden : new int[] { R.id.home_btn_contacts, R.id.home_btn_groups, R.id.home_btn_devices }) {
			assertEquals(View.GONE, app.screen().findViewById(hidden).getVisibility());
		}
		app.tap(R.id.home_btn_myfiles);
		assertNull(app.await(FragmentedListActivity.class));
		assertEquals(HomeScope.MY_FILES_HOME, ((FragmentedListActivity) app.screen()).getScope());
	}

	@Test
	public void aFolderOpensInItsOwnListAndBackShowsItsParent() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, "Work");
		steps.open(list, "Work");
		FragmentedListActivity work = (FragmentedListActivity) app.screen();
		assertEquals("Work", work.listFragment.getCurrentParent().getName());
		// the empty folder says so; a folder with rows shows no such text over them
		awaitRows(work, Arrays.asList());
		TextView empty = work.findViewById(R.id.empty_list_text);
		assertTrue(empty.isShown());
		assertEquals("This folder is empty.", empty.getText().toString());
		work.onBackPressed();
		assertNull(app.await(FragmentedListActivity.class));
		assertEquals(list, app.screen());
		awaitRows(list, Arrays.asList("Work"));
		assertFalse(list.findViewById(R.id.empty_list_text).isShown());
	}

	@Test
	public void filesSortNewestFirstOrByName() throws Exception {
		FragmentedListActivity list = steps.filesFolder("alice");
		steps.upload(TransferSteps.file("a.txt", 1000));
		steps.awaitListed(list, Arrays.asList("a.txt"));
		steps.upload(TransferSteps.file("b.txt", 1001));
		FragmentedListActivity files = steps.awaitListed((FragmentedListActivity) app.screen(), Arrays.asList("a.txt", "b.txt"));
		for (String[] order : new String[][] { { "b.txt", "a.txt" }, { "a.txt", "b.txt" } }) {
			Shadows.shadowOf(files).clickMenuItem(R.id.menu_sort);
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(order[0].equals("b.txt") ? 1 : 0);
			steps.idleUntil(() -> TransferSteps.rows(files).equals(Arrays.asList(order)));
		}
	}

	@Test
	public void newFoldersShowInTheListAndAfterANewSignIn() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, "Photos");
		createFolder(list, "Work");
		app.restart();
		list = myFilesAfterRestart();
		awaitRows(list, Arrays.asList("Photos", "Work"));
	}

	@Test
	public void folderInASubfolderShowsAndAfterANewSignIn() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, "Album");
		steps.open(list, "Album");
		list = (FragmentedListActivity) app.screen();
		createFolder(list, "Disc");
		app.restart();
		list = myFilesAfterRestart();
		awaitRows(list, Arrays.asList("Album"));
		steps.open(list, "Album");
		awaitRows((FragmentedListActivity) app.screen(), Arrays.asList("Disc"));
	}

	@Test
	public void renamedFolderShowsItsNewNameAtOnceAndAfterANewSignIn() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, "Photos");
		contextItem(list, "Photos", R.string.menu_list_rename);
		app.await(RenameDialog.class);
		app.enter(R.id.newitemname, "Pictures");
		assertNull(app.await(FragmentedListActivity.class));
		awaitRows(list, Arrays.asList("Pictures"));
		app.restart();
		awaitRows(myFilesAfterRestart(), Arrays.asList("Pictures"));
	}

	@Test
	public void anEmptyFolderNameIsRefused() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		int stored = app.server.store.elements.size();
		app.newFolder("");
		Dialog d = ShadowDialog.getLatestDialog();
		TextView error = d.findViewById(R.id.error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Please enter a folder name.", error.getText().toString());
		assertEquals(stored, app.server.store.elements.size());
		assertEquals(Arrays.asList(), TransferSteps.rows(list));
	}

	@Test
	public void deletedFoldersLeaveTheListAndShowInTheTrash() throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, "Old");
		createFolder(list, "Older");
		pickAndConfirm(list, "Old", R.string.menu_list_delete);
		awaitRows(list, Arrays.asList("Older", "Trash"));
		pickAndConfirm(list, "Older", R.string.menu_list_delete);
		openTrash(list, "Old", "Older");
	}

	@Test
	public void restoredFolderShowsAgainInItsFolderAndAfterANewSignIn() throws Exception {
		FragmentedListActivity list = trashWith("Old");
		contextItem((FragmentedListActivity) app.screen(), "Old", R.string.menu_restore);
		leaveTrash(list);
		app.restart();
		awaitRows(myFilesAfterRestart(), Arrays.asList("Old", "Trash"));
	}

	@Test
	public void deleteInTheTrashRemovesTheFolderForGood() throws Exception {
		FragmentedListActivity list = trashWith("Old");
		pickAndConfirm((FragmentedListActivity) app.screen(), "Old", R.string.menu_list_delete);
		awaitRows((FragmentedListActivity) app.screen(), Arrays.asList());
		app.screen().onBackPressed();
		awaitRows(list, Arrays.asList("Trash"));
		app.restart();
		openTrash(myFilesAfterRestart());
	}

	@Test
	public void clearedTrashStaysEmptyAndTheFolderDoesNotReturn() throws Exception {
		FragmentedListActivity list = trashWith("Old");
		app.screen().onBackPressed();
		assertNull(app.await(FragmentedListActivity.class));
		pickAndConfirm(list, "Trash", R.string.menu_clear_trash);
		// the clearing's progress shows until its task is done
		app.idleUntil(() -> list.clearTrashTask.getStatus() == AsyncTask.Status.FINISHED, 60_000);
		assertNull(ShadowToast.getTextOfLatestToast());
		openTrash(list);
		app.restart();
		openTrash(myFilesAfterRestart());
	}

	@Test
	public void aCancelledRestoreLeavesTheFolderInTheTrash() throws Exception {
		trashWith("Old");
		FragmentedListActivity trash = (FragmentedListActivity) app.screen();
		// the restore's background work waits until Cancel has been tapped, then is let go
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		contextItem(trash, "Old", R.string.menu_restore);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.reset();
		Thread work = new Thread(() -> held.forEach(Runnable::run));
		work.start();
		work.join();
		app.restart();
		openTrash(myFilesAfterRestart(), "Old");
	}

	/** A new user deletes a folder with this name and opens the Trash, which shows it; returns My files. */
	private FragmentedListActivity trashWith(String name) throws Exception {
		FragmentedListActivity list = steps.myFiles("alice");
		createFolder(list, name);
		pickAndConfirm(list, name, R.string.menu_list_delete);
		openTrash(list, name);
		return list;
	}

	/** Goes back from the Trash to My files, which shows the restored folder. */
	private void leaveTrash(FragmentedListActivity list) throws Exception {
		app.await(FragmentedListActivity.class);
		awaitRows((FragmentedListActivity) app.screen(), Arrays.asList());
		app.screen().onBackPressed();
		assertNull(app.await(FragmentedListActivity.class));
		assertEquals(list, app.screen());
		awaitRows(list, Arrays.asList("Old", "Trash"));
	}

	/** From My files, opens the Trash, whose list then shows these rows. */
	private void openTrash(FragmentedListActivity list, String... names) throws Exception {
		awaitRows(list, Arrays.asList("Trash"));
		steps.open(list, "Trash");
		awaitRows((FragmentedListActivity) app.screen(), Arrays.asList(names));
	}

	/** Picks the context menu entry with this title on the named row and confirms its question. */
	private void pickAndConfirm(FragmentedListActivity list, String name, int title) throws Exception {
		contextItem(list, name, title);
		app.await(FragmentedListActivity.class);
		app.confirmDialog();
	}

	/** After a new start, the auto sign-in reaches the dashboard (past its first-start questions); then the files list. */
	private FragmentedListActivity myFilesAfterRestart() throws Exception {
		app.dashboard(null, null);
		return app.openMyFiles();
	}

	private void createFolder(FragmentedListActivity list, String name) throws Exception {
		List<String> expected = new ArrayList<>(TransferSteps.rows(list));
		expected.add(name);
		app.newFolder(name);
		awaitRows(list, expected);
	}

	/** Long-presses the row with this name and picks the entry with this title from its real context menu. */
	private void contextItem(FragmentedListActivity list, String name, int title) throws Exception {
		steps.contextMenu(TransferSteps.list(list), TransferSteps.rows(list).indexOf(name), title);
	}

	/** Idles until the list has loaded and shows these rows (in any order), or fails after ten seconds. */
	private void awaitRows(FragmentedListActivity list, List<String> expected) throws Exception {
		// a background load may finish between two reads of loaded(): a wait that saw the rows loaded stands
		assertTrue("the list has not loaded", app.idleUntil(() -> loaded(list)
				&& new HashSet<>(TransferSteps.rows(list)).equals(new HashSet<>(expected)), 10_000) || loaded(list));
		List<String> shown = TransferSteps.rows(list);
		shown.sort(null);
		List<String> sorted = new ArrayList<>(expected);
		sorted.sort(null);
		assertEquals(sorted, shown);
	}

	/** Whether the list has loaded its folder and shows what it loaded (an empty list reads empty before that). */
	private static boolean loaded(FragmentedListActivity list) {
		FileBrowserAdapter a = list.listFragment.getAdapter();
		return a != null && a.isReady() && ReflectionHelpers.getField(ReflectionHelpers.getField(a, "source"), "pendingItems") == null;
	}
}
