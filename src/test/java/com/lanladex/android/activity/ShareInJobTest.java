package com.lanladex.android.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file shared from another app (ACTION_SEND) is uploaded into the folder picked on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareInJobTest extends AppDriver.Started {

	@Test
	public void sharedFileIsUploadedHere() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.myFiles("sharer");
		s.app.open(new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.setType("application/octet-stream")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(TransferSteps.file("shared.bin", 5000))));
		ShareActivity share = (ShareActivity) s.app.screen();
		// the share screen lists the dashboard: its first row is the account's own folder (My files)
		s.idleUntil(() -> share.getItemListView().getAdapter() != null && share.getItemListView().getAdapter().getCount() > 0);
		share.onItemClick(share.getItemListView(), null, 0, 0);
		s.idleUntil(() -> share.uploadButton.isEnabled());
		s.app.tap(R.id.ifolder_selector_button_select);
		s.app.confirmDialog();
		s.app.await(FragmentedListActivity.class);
		assertTrue(TransferSteps.rows(TransferSteps.list(s.awaitListed(folder, java.util.Arrays.asList("shared.bin"))))
				.contains("shared.bin"));
		assertTrue(s.jobsScreen().get(0).startsWith("shared.bin"));
	}
}
