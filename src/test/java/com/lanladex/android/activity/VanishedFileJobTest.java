package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A picked file that is gone before its upload runs fails as "not found", and the app says so. */
@RunWith(RobolectricTestRunner.class)
public class VanishedFileJobTest extends AppDriver.Started {

	@Test
	public void vanishedFileFailsAsNotFound() throws Exception {
		TransferSteps s = new TransferSteps(app);
		s.filesFolder("vanisher");
		File f = TransferSteps.file("gone.bin", 3000);
		f.delete();
		s.upload(f);
		s.awaitJobs(UploadState.FAILED, 1);
		assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.upload_failed_not_found),
				f.getAbsolutePath()), s.awaitDialog());
	}
}
