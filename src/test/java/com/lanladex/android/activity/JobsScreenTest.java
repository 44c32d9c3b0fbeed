package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The uploads notification opens the jobs screen (the dashboard it opens finishes), which lists finished
 * uploads; one is removed from the list, then "Clear finished" empties it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsScreenTest extends AppDriver.Started {

	@Test
	public void finishedJobsAreRemovedOneByOneOrAllAtOnce() throws Exception {
		TransferSteps s = new TransferSteps(app);
		s.filesFolder("jobkeeper");
		s.upload(TransferSteps.file("first.bin", 1500));
		s.upload(TransferSteps.file("second.bin", 2500));
		s.awaitJobs(UploadState.DONE, 2);
		// the user taps the uploads notification: the dashboard it opens gives way to the jobs screen
		NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Shadows.shadowOf(notes).getAllNotifications().get(0).contentIntent.send();
		s.app.await(JobsActivity.class);
		List<String> rows = TransferSteps.rows(((JobsActivity) s.app.screen()).getListView());
		assertEquals(rows.toString(), 2, rows.size());
		ListView jobs = ((JobsActivity) s.app.screen()).getListView();
		// the "no uploads" help shows only once the list is empty
		View help = s.app.screen().findViewById(R.id.empty_list_text);
		assertFalse(help.isShown());
		s.contextMenu(jobs, rows.indexOf(rows.stream().filter(r -> r.startsWith("first.bin")).findFirst().get()),
				R.string.menu_remove_upload_from_list);
		s.idleUntil(() -> jobs.getAdapter().getCount() == 1);
		assertTrue(TransferSteps.rows(jobs).get(0).startsWith("second.bin"));
		s.app.screen().onOptionsItemSelected(TransferSteps.menuItem(R.id.menu_clear_uploads));
		s.idleUntil(() -> jobs.getAdapter().getCount() == 0);
		assertTrue(help.isShown());
		// back leads to the folder the user was in: the dashboard finished
		s.app.screen().onBackPressed();
		s.app.await(Activity.class);
		assertTrue(s.app.screen().getClass().getSimpleName(), s.app.screen() instanceof FragmentedListActivity);
	}
}
