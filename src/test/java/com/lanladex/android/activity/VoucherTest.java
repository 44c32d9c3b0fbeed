package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import app.relation.RecordTypeCodes;
import messages4.BaseRequest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
		assertTrue(app.idleUntil(() -> ShadowDialog.getLatestDialog() != input, 60_000));
		assertEquals(Arrays.asList("FREE-10GB"), app.server.billing.refused);
		AlertDialog outcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_storage_redeem_fail), Shadows.shadowOf(outcome).getTitle().toString());
	}

	@Test
	public void settingsAreNotHeldWhileTheCodeAwaitsItsAnswer() throws Exception {
		// the billing side answers once the test lets it (or after 10 s)
		CountDownLatch letAnswer = new CountDownLatch(1);
		AtomicBoolean answered = new AtomicBoolean();
		app.server.register(RecordTypeCodes.identityTypeCode, (byte) 118, call -> {
			letAnswer.await(10, TimeUnit.SECONDS);
			answered.set(true);
			call.fail(new BaseRequest());
		});
		AndroidPreferences settings = ScreenLockTest.openSettings(app, "dave");
		ScreenLockTest.tap(settings, "setting_storage_redeem");
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Shadows.shadowOf(input).getView()).setText("free-10gb");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the click is handled while the answer is still awaited
		ShadowLooper.idleMainLooper();
		assertFalse(answered.get());
		letAnswer.countDown();
		assertTrue(app.idleUntil(() -> ShadowDialog.getLatestDialog() != input, 60_000));
		AlertDialog outcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.settings_storage_redeem_fail), Shadows.shadowOf(outcome).getTitle().toString());
	}
}
