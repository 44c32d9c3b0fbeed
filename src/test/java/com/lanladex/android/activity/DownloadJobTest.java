package com.lanladex.android.activity;

import static org.junit.Assert.assertArrayEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Files of every size, uploaded, come back from the storage service into the download folder from
 * the row's "Download" with the bytes that went up; downloaded again, the app asks about the file
 * already there and replaces it, also when the device is turned while it asks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends AppDriver.Started {

	@Test
	public void filesOfEverySizeComeBackWithTheirBytes() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("downloader");
		List<String> names = new ArrayList<>();
		List<byte[]> sent = new ArrayList<>();
		for (int size : TransferSteps.SIZES) {
			File f = TransferSteps.file("down" + size + ".bin", size);
			names.add(f.getName());
			sent.add(Files.readAllBytes(f.toPath()));
			s.upload(f);
		}
		s.awaitJobs(UploadState.DONE, names.size());
		s.awaitStored(1, 1);
		// every file comes from the storage service: inline, whole, or as pieces of blocks
		s.restartWithoutOwnFiles();
		folder = s.awaitListed(s.openFiles(s.app.openMyFiles()), names);
		File downloads = AppPreferences.getDownloadFolder(folder);
		for (int i = 0; i < names.size(); i++) {
			File got = new File(downloads, names.get(i));
			folder = s.awaitListed(folder, names);
			s.contextMenu(TransferSteps.list(folder), TransferSteps.rows(TransferSteps.list(folder)).indexOf(names.get(i)),
					R.string.menu_list_download);
			s.awaitFile(got, sent.get(i).length);
			s.app.await(FragmentedListActivity.class);
			assertArrayEquals(names.get(i), sent.get(i), Files.readAllBytes(got.toPath()));
		}
		// the first file again: it is already there, the app asks, "replace" stays checked
		File first = new File(downloads, names.get(0));
		folder = downloadAgain(s, folder, names, first);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.awaitFile(first, sent.get(0).length);
		assertArrayEquals(sent.get(0), Files.readAllBytes(first.toPath()));
		// asked again, the user turns the device: the question shows anew and still replaces it
		folder = downloadAgain(s, folder, names, first);
		Dialog asked = ShadowDialog.getLatestDialog();
		folder.recreate();
		s.idleUntil(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.replace_file) != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		s.awaitFile(first, sent.get(0).length);
		assertArrayEquals(sent.get(0), Files.readAllBytes(first.toPath()));
	}

	/** Spoils the downloaded copy of the first name, downloads it again and waits for the question. */
	private static FragmentedListActivity downloadAgain(TransferSteps s, FragmentedListActivity folder, List<String> names,
			File first) throws Exception {
		Files.write(first.toPath(), new byte[] { 1, 2, 3 });
		folder = s.awaitListed(folder, names);
		s.contextMenu(TransferSteps.list(folder), TransferSteps.rows(folder).indexOf(names.get(0)), R.string.menu_list_download);
		s.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.replace_file) != null);
		return folder;
	}
}
