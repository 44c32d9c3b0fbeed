package com.lanladex.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.dialog.FolderDownloadDialog;
import com.lanladex.android.service.jobs.uploads.UploadState;

import app.event2.EventType;
import download2.FolderDownloadStats;
import hashing.Hash160;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * A folder's "Download": the options dialog, then its files land in a folder of that name in the
 * download folder; "Abort" stops it, and "Retry" brings the files that failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderDownloadJobTest extends AppDriver.Started {

	@Test
	public void folderComesBackIntoTheDownloadFolder() throws Exception {
		TransferSteps s = new TransferSteps(app);
		File one = TransferSteps.file("one.bin", 1000);
		File two = TransferSteps.file("two.bin", 3000);
		FragmentedListActivity list = album(s, "folderkeeper", one, two);
		download(s, list);
		File downloaded = new File(AppPreferences.getDownloadFolder(list), "album");
		s.awaitFile(new File(downloaded, "one.bin"), one.length());
		s.awaitFile(new File(downloaded, "two.bin"), two.length());
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(downloaded, "one.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(downloaded, "two.bin").toPath()));
	}

	@Test
	public void abortInFlightStopsTheDownloadAndLeavesNoPart() throws Exception {
		TransferSteps s = new TransferSteps(app);
		File big = TransferSteps.file("big.bin", 2_000_000);
		FragmentedListActivity list = album(s, "aborter", big);
		download(s, list);
		File downloaded = new File(AppPreferences.getDownloadFolder(list), "album");
		FolderDownloadDialog screen = (FolderDownloadDialog) s.app.screen();
		// the file is on its way: its part file is being written
		s.idleUntil(() -> parts(downloaded).length > 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		s.idleUntil(() -> screen.isFinishing() && parts(downloaded).length == 0);
		assertFalse(new File(downloaded, "big.bin").exists());
	}

	@Test
	public void retryBringsTheFileTheServiceCouldNotServe() throws Exception {
		TransferSteps s = new TransferSteps(app);
		File one = TransferSteps.file("one.bin", 1000);
		File mid = TransferSteps.file("mid.bin", 100_000);
		album(s, "retrier", one, mid);
		s.awaitStored(1, 0);
		s.restartWithoutOwnFiles();
		FragmentedListActivity list = s.awaitListed(s.app.openMyFiles(), Arrays.asList("album"));
		// the storage service can't serve mid.bin's bytes for now
		Map<Hash160, byte[]> away = new HashMap<>(s.app.server.transfers.contents);
		s.app.server.transfers.contents.clear();
		download(s, list);
		FolderDownloadDialog screen = (FolderDownloadDialog) s.app.screen();
		s.idleUntil(() -> Integer.valueOf(21).equals(lastShown(screen)));
		assertEquals(String.format(list.getString(R.string.folder_download_failed_retry), 1), s.app.dialogText());
		// it can again: "Retry"
		s.app.server.transfers.contents.putAll(away);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File downloaded = new File(new File(AppPreferences.getDownloadFolder(list), "album"), "mid.bin");
		s.awaitFile(downloaded, mid.length());
		assertArrayEquals(Files.readAllBytes(mid.toPath()), Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void firstOfTwoFilesDoneLeavesTheFolderUnfinished() {
		FolderDownloadStats stats = new FolderDownloadStats();
		stats.filesTotal = 2;
		stats.filesDone = 1;
		stats.lastEvent = EventType.DOWNLOAD_DONE;
		assertFalse(stats.isFinished());
	}

	private static File[] parts(File folder) {
		File[] parts = folder.listFiles((d, n) -> n.contains(".part_"));
		return parts == null ? new File[0] : parts;
	}

	private static Integer lastShown(FolderDownloadDialog screen) {
		return ((AppDriver.Dialogs) Shadow.extract(screen)).lastShown;
	}

	/** A new user makes the folder "album" in "My files", uploads the files into it and goes back; returns the list that shows it. */
	private static FragmentedListActivity album(TransferSteps s, String user, File... files) throws Exception {
		FragmentedListActivity myFiles = s.myFiles(user);
		s.app.newFolder("album");
		s.open(myFiles = s.awaitListed(myFiles, Arrays.asList("album")), "album");
		FragmentedListActivity album = (FragmentedListActivity) s.app.screen();
		for (File f : files) {
			s.upload(f);
		}
		s.awaitJobs(UploadState.DONE, files.length);
		album.onBackPressed();
		s.app.await(FragmentedListActivity.class);
		return s.awaitListed((FragmentedListActivity) s.app.screen(), Arrays.asList("album"));
	}

	/** The row's "Download", then the options as they stand (subfolders as the settings say, existing files overwritten): "Download". */
	private static void download(TransferSteps s, FragmentedListActivity list) throws Exception {
		s.contextMenu(TransferSteps.list(list), TransferSteps.rows(TransferSteps.list(list)).indexOf("album"),
				R.string.menu_list_download);
		s.app.await(FolderDownloadDialog.class);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
