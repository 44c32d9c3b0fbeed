package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Redeem a voucher from the settings of a signed-in user: the code goes to the billing side (the
 * stand-in, unpaid: every code is refused) and the code's failure dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest extends AppDriver.Started {

	@Test
	public void voucherCodeIsRefused() throws Exception {
		AndroidPreferences settings = ScreenLockTest.openSettings(app, "carol");
		ScreenLockTest.tap(settings, "setting_storage_redeem");
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText(" free-10gb ");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("FREE-10GB"), app.server.billing.refused);
		AlertDialog outcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_storage_redeem_fail), Shadows.shadowOf(outcome).getTitle().toString());
	}
}
