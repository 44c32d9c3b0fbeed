package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Send log, from the settings of a signed-in user once debug mode is available (the version tapped
 * seven times): the user types a message and sends; the log is collected (logcat, which this
 * machine lacks), the report goes to the storage service (the stand-in), and the outcome is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest extends AppDriver.Started {

	@Test
	public void typedMessageIsSentWithTheLog() throws Exception {
		AndroidPreferences settings = ScreenLockTest.openSettings(app, "erin");
		for (int i = 0; i < 7; i++) {
			ScreenLockTest.tap(settings, "setting_version_overview");
		}
		// Debug mode is now available; the settings closed, and the user opens them again.
		app.await(DashboardActivity.class);
		Shadows.shadowOf(app.screen()).clickMenuItem(R.id.menu_settings);
		app.await(AndroidPreferences.class);

		ScreenLockTest.tap((AndroidPreferences) app.screen(), "setting_send_log");
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText("The list stays empty.");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog shown = input;
		for (int i = 0; i < 100 && (shown == input || shown instanceof ProgressDialog || app.server.reports.received.isEmpty()); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			shown = ShadowDialog.getLatestDialog();
		}
		// No logcat here: the message alone goes out, and the user is told so.
		assertEquals(app.screen().getString(R.string.failed_to_get_log_message_sending_usermessage),
				Shadows.shadowOf((AlertDialog) shown).getMessage().toString());
		assertEquals(1, app.server.reports.received.size());
		assertTrue(app.server.reports.received.get(0).toString().contains("Android Sent Log (UserMessage)"));
	}
}
