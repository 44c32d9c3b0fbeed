package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An upload cancelled from the jobs screen while it runs ends and leaves the screen. */
@RunWith(RobolectricTestRunner.class)
public class CancelUploadJobTest extends AppDriver.Started {

	@Test
	public void uploadCancelledInFlightEndsAndLeavesTheJobsScreen() throws Exception {
		TransferSteps s = new TransferSteps(app);
		s.filesFolder("canceller");
		s.upload(TransferSteps.file("big.bin", 20_000_000));
		UploadJob job = s.app.service().getUploadManager().jobList.jobs.get(0);
		assertEquals(1, s.jobsScreen().size());
		ListView jobs = ((JobsActivity) s.app.screen()).getListView();
		s.contextMenu(jobs, 0, R.string.menu_cancel_upload);
		// the cancelled job leaves the jobs screen and ends: aborted, or failed when the step it
		// interrupts fails on the cancel
		s.idleUntil(() -> job.getState().isFinished() && jobs.getAdapter().getCount() == 0);
	}
}
