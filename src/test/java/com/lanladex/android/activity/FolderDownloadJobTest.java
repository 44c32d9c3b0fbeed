package com.lanladex.android.activity;

import static org.junit.Assert.assertArrayEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.dialog.CreateFolderDialog;
import com.lanladex.android.dialog.FolderDownloadDialog;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** A folder's "Download": the options dialog, then its files land in a folder of that name in the download folder. */
@RunWith(RobolectricTestRunner.class)
public class FolderDownloadJobTest {

	@Test
	public void folderComesBackIntoTheDownloadFolder() throws Exception {
		TransferSteps s = new TransferSteps();
		FragmentedListActivity myFiles = s.myFiles("folderkeeper");
		Shadows.shadowOf(myFiles).clickMenuItem(R.id.menu_create_folder);
		s.app.await(CreateFolderDialog.class);
		AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.newfoldername)).setText("album");
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.app.await(FragmentedListActivity.class);
		s.open(myFiles = s.awaitListed(myFiles, Arrays.asList("album")), "album");
		FragmentedListActivity album = (FragmentedListActivity) s.app.screen();
		File one = TransferSteps.file("one.bin", 1000);
		File two = TransferSteps.file("two.bin", 3000);
		s.upload(one);
		s.upload(two);
		s.awaitJobs(UploadState.DONE, 2);
		album.onBackPressed();
		s.app.await(FragmentedListActivity.class);
		FragmentedListActivity list = s.awaitListed((FragmentedListActivity) s.app.screen(), Arrays.asList("album"));
		s.contextMenu(TransferSteps.list(list), TransferSteps.rows(TransferSteps.list(list)).indexOf("album"),
				R.string.menu_list_download);
		s.app.await(FolderDownloadDialog.class);
		// the options: subfolders included as the settings say, existing files overwritten
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File downloaded = new File(AppPreferences.getDownloadFolder(list), "album");
		s.awaitFile(new File(downloaded, "one.bin"), one.length());
		s.awaitFile(new File(downloaded, "two.bin"), two.length());
		assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(downloaded, "one.bin").toPath()));
		assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(downloaded, "two.bin").toPath()));
		s.app.stop();
	}
}
