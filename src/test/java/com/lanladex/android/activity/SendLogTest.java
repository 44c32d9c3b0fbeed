package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Send log, from the settings screen once debug mode is available: the user types a message and
 * sends; the log is collected (logcat, not on this machine), the report goes out, and the outcome
 * is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

	@Test
	public void typedMessageIsSentWithTheLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, LanladexService.class);
		LanladexService service = Robolectric.buildService(LanladexService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(bind));
		ActivityController<AndroidPreferences> settings = Robolectric.buildActivity(AndroidPreferences.class).setup();
		for (int i = 0; i < 7; i++) {
			ScreenLockTest.tap(settings.get(), "setting_version_overview");
		}
		settings = Robolectric.buildActivity(AndroidPreferences.class).setup();

		ScreenLockTest.tap(settings.get(), "setting_send_log");
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.setting_send_log_message), Shadows.shadowOf(input).getMessage().toString());
		((EditText) Shadows.shadowOf(input).getView()).setText("The list stays empty.");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog shown = input;
		for (int i = 0; i < 100 && (shown == input || shown instanceof ProgressDialog); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			shown = ShadowDialog.getLatestDialog();
		}
		// No logcat on this machine: the message alone goes out, and the user is told so.
		assertEquals(app.getString(R.string.failed_to_get_log_message_sending_usermessage),
				Shadows.shadowOf((AlertDialog) shown).getMessage().toString());
	}
}
