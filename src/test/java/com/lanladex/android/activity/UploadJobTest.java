package com.lanladex.android.activity;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload of files of every size from the folder's menu: each shows in the folder and, done, on the jobs screen. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

	@Test
	public void filesOfEverySizeShowInTheirFolderAndOnTheJobsScreen() throws Exception {
		TransferSteps s = new TransferSteps();
		FragmentedListActivity folder = s.myFiles("uploader");
		for (int size : TransferSteps.SIZES) {
			s.upload(TransferSteps.file("up" + size + ".bin", size));
		}
		List<String> rows = TransferSteps.rows(TransferSteps.list(
				s.awaitListed(folder, java.util.Arrays.asList("up1000.bin", "up100000.bin", "up2000000.bin"))));
		// each job ends DONE once its file is uploaded (the mark of a file that was asked for commits)
		s.awaitJobs(com.lanladex.android.service.jobs.uploads.UploadState.DONE, TransferSteps.SIZES.length);
		List<String> jobs = s.jobsScreen();
		for (int size : TransferSteps.SIZES) {
			String name = "up" + size + ".bin";
			assertTrue(rows.toString(), rows.contains(name));
			assertTrue(jobs.toString(), jobs.stream().anyMatch(t -> t.startsWith(name)));
		}
		s.app.stop();
	}
}
