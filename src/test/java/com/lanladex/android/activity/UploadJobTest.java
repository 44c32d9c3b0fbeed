package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Upload of files of every size from the folder's menu: each shows in the open folder and, done, on
 * the jobs screen; the open folder shows a new upload, with its size once done.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest extends AppDriver.Started {

	@Test
	public void filesOfEverySizeShowInTheirFolderAndOnTheJobsScreen() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.myFiles("uploader");
		for (int size : TransferSteps.SIZES) {
			s.upload(TransferSteps.file("up" + size + ".bin", size));
		}
		// the open folder's list takes in each upload, as the user sees it without opening it again
		s.idleUntil(() -> TransferSteps.rows(folder).containsAll(Arrays.asList("up1000.bin", "up100000.bin", "up2000000.bin")));
		List<String> rows = TransferSteps.rows(folder);
		// each job ends DONE once its file is uploaded (the mark of a file that was asked for commits)
		s.awaitJobs(com.lanladex.android.service.jobs.uploads.UploadState.DONE, TransferSteps.SIZES.length);
		List<String> jobs = s.jobsScreen();
		for (int size : TransferSteps.SIZES) {
			String name = "up" + size + ".bin";
			assertTrue(rows.toString(), rows.contains(name));
			assertTrue(jobs.toString(), jobs.stream().anyMatch(t -> t.startsWith(name)));
		}
	}

	@Test
	public void anUploadShowsInTheOpenFolderWithItsSize() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.myFiles("watcher");
		s.upload(TransferSteps.file("seen.bin", 1000));
		ListView list = TransferSteps.list(folder);
		// the folder's change reaches the list on the screen; the done file's subtitle is its size
		s.idleUntil(() -> list.getAdapter().getCount() == 1 && ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.secondLine)).getText().toString().startsWith("1000 B"));
		assertEquals(Arrays.asList("seen.bin"), TransferSteps.rows(list));
	}
}
