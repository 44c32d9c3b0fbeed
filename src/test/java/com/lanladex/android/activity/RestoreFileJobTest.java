package com.lanladex.android.activity;

import static org.junit.Assert.assertTrue;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An uploaded file that was deleted comes back from the Trash ("Restore") into its folder, also after a new start. */
@RunWith(RobolectricTestRunner.class)
public class RestoreFileJobTest extends AppDriver.Started {

	@Test
	public void restoredFileShowsAgainInItsFolderAndAfterANewStart() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity files = s.filesFolder("restorer");
		s.upload(TransferSteps.file("kept.bin", 1000));
		s.awaitJobs(UploadState.DONE, 1);
		files = s.awaitListed(files, Arrays.asList("kept.bin"));
		s.contextMenu(TransferSteps.list(files), TransferSteps.rows(TransferSteps.list(files)).indexOf("kept.bin"),
				R.string.menu_list_delete);
		s.app.confirmDialog();
		files.onBackPressed();
		s.app.await(FragmentedListActivity.class);
		s.open(s.awaitListed((FragmentedListActivity) s.app.screen(), Arrays.asList("Trash")), "Trash");
		FragmentedListActivity trash = (FragmentedListActivity) s.app.screen();
		s.idleUntil(() -> TransferSteps.rows(TransferSteps.list(trash)).contains("kept.bin"));
		s.contextMenu(TransferSteps.list(trash), TransferSteps.rows(TransferSteps.list(trash)).indexOf("kept.bin"),
				R.string.menu_restore);
		trash.onBackPressed();
		s.app.await(FragmentedListActivity.class);
		assertTrue(TransferSteps.rows(TransferSteps.list(
				s.awaitListed(s.openFiles((FragmentedListActivity) s.app.screen()), Arrays.asList("kept.bin")))).contains("kept.bin"));
		s.app.restart();
		s.app.dashboard(null, null);
		assertTrue(TransferSteps.rows(TransferSteps.list(
				s.awaitListed(s.openFiles(s.app.openMyFiles()), Arrays.asList("kept.bin")))).contains("kept.bin"));
	}
}
