package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.activity.autouploadwizard.AutoUploadWizardActivity;
import com.lanladex.android.autoupload.AutoUploadEventReceiver;
import com.lanladex.android.dialog.FolderSelectionDialog;
import com.lanladex.android.dialog.IFolderSelectionDialog;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Camera auto upload: a signed-in user turns it on in the settings and walks the wizard (network,
 * source and destination folders, start with new photos only); a new photo of the camera then goes
 * through the receiver, scheduler and processor, which ask the service to upload it (and not the
 * photo that was there before), and the service uploads it into the chosen folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoUploadTest extends AppDriver.Started {

	@Test
	public void wizardThenANewCameraPhotoIsUploadedIntoTheChosenFolder() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		assertTrue(camera.mkdirs());
		Files.write(new File(camera, "old.jpg").toPath(), new byte[] { 1, 2, 3 });
		TransferSteps steps = new TransferSteps(app);
		ScreenLockTest.tap(ScreenLockTest.openSettings(app, "dora"), "setting_uploads_camera");
		app.await(AutoUploadWizardActivity.class);
		app.tap(R.id.autouploadwizard_page_one_radio_wificell);
		app.tap(R.id.autouploadwizard_master_layout_button_next);
		app.tap(R.id.autouploadwizard_page_two_et_source);
		app.await(FolderSelectionDialog.class);
		app.tap(R.id.button_ok);
		app.await(AutoUploadWizardActivity.class);
		assertEquals(camera.getAbsolutePath(), text(R.id.autouploadwizard_page_two_et_source));
		assertEquals("Lanladex/" + Build.MODEL, text(R.id.autouploadwizard_page_two_et_destination));
		app.tap(R.id.autouploadwizard_page_two_et_destination);
		app.await(IFolderSelectionDialog.class);
		assertTrue(app.screen().findViewById(R.id.ifolder_selector_button_select).isEnabled());
		app.tap(R.id.ifolder_selector_button_select);
		app.await(AutoUploadWizardActivity.class);
		app.tap(R.id.autouploadwizard_master_layout_button_next);
		app.tap(R.id.autouploadwizard_master_layout_button_next);
		app.await(AndroidPreferences.class);
		assertTrue(AppPreferences.isPhotoUploadEnabled(context));
		assertNotNull(AppPreferences.getPhotoUploadFolderBytes(context));

		// Later the camera takes a new photo. Since Android 7 the system no longer broadcasts it
		// to receivers of the manifest at large; playing the system, the test hands it to the
		// app's receiver, as the Android versions the app was written for did.
		Thread.sleep(2000);
		File photo = new File(camera, "new.jpg");
		byte[] bytes = new byte[100_000];
		new Random(7).nextBytes(bytes);
		Files.write(photo.toPath(), bytes);
		context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE").setDataAndType(Uri.fromFile(photo), "image/jpeg")
				.setClass(context, AutoUploadEventReceiver.class));
		// The upload of the new photo (and of no other) is asked of the service.
		Intent upload = null;
		for (int i = 0; i < 100 && upload == null; i++) {
			ShadowLooper.idleMainLooper();
			Intent started = Shadows.shadowOf(context).getNextStartedService();
			if (started != null && started.hasExtra("extra.uploadLocalFilePath")) {
				upload = started;
			} else if (started == null) {
				Thread.sleep(100);
			}
		}
		assertEquals(photo.getAbsolutePath(), upload.getStringExtra("extra.uploadLocalFilePath"));
		assertTrue(upload.getBooleanExtra("extra.automaticUpload", false));
		assertNull(Shadows.shadowOf(context).getNextStartedService());

		// The system hands it to the service, which uploads it into the chosen folder: its bytes
		// are at the storage service, and it shows in that folder's list.
		app.service().onStartCommand(upload, 0, 1);
		steps.awaitJobs(UploadState.DONE, 1);
		steps.idleUntil(() -> app.server.transfers.contents.values().stream().anyMatch(stored -> stored.length >= bytes.length));
		steps.open(app.reopenMyFiles(), Build.MODEL);
		steps.idleUntil(() -> TransferSteps.rows(TransferSteps.list((FragmentedListActivity) app.screen())).contains("new.jpg"));
	}

	private String text(int id) {
		return ((TextView) app.screen().findViewById(id)).getText().toString();
	}
}
