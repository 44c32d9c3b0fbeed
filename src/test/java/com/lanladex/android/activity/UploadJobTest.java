package com.lanladex.android.activity;

import static org.junit.Assert.assertTrue;

import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Upload of files of every size from the folder's menu: each shows in the folder and on the jobs screen. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

	@Test
	public void filesOfEverySizeShowInTheirFolderAndOnTheJobsScreen() throws Exception {
		TransferSteps s = new TransferSteps();
		FragmentedListActivity folder = s.myFiles("uploader");
		for (int size : TransferSteps.SIZES) {
			s.upload(TransferSteps.file("up" + size + ".bin", size));
		}
		// back to the dashboard, then "My files" again: the list shows what the folder holds now
		folder.onBackPressed();
		s.app.await(DashboardActivity.class);
		s.app.tap(R.id.home_btn_myfiles);
		s.app.await(FragmentedListActivity.class);
		FragmentedListActivity again = (FragmentedListActivity) s.app.screen();
		s.idleUntil(() -> TransferSteps.rows(TransferSteps.list(again)).containsAll(
				java.util.Arrays.asList("up1000.bin", "up100000.bin", "up2000000.bin")));
		List<String> rows = TransferSteps.rows(TransferSteps.list(again));
		List<String> jobs = s.jobsScreen();
		for (int size : TransferSteps.SIZES) {
			String name = "up" + size + ".bin";
			assertTrue(rows.toString(), rows.contains(name));
			assertTrue(jobs.toString(), jobs.stream().anyMatch(t -> t.startsWith(name)));
		}
		for (com.lanladex.android.service.jobs.uploads.UploadJob j : s.app.service().getUploadManager().jobList.jobs) System.out.println("EXP job " + j.getName() + " " + j.getState());
		s.app.stop();
	}
}
