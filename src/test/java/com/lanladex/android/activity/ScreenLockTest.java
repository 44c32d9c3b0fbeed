package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import app.queue.MetaExecutor;
import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen lock, from the settings of a new user: a PIN is set, leaving the app for the timeout
 * locks it and puts the service to sleep, a wrong PIN makes the user wait, the right one opens it
 * and the service runs again; changing the PIN is cancelled at its confirmation, and the PIN is
 * removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest extends AppDriver.Started {

	@Test
	public void pinLocksAfterTheTimeoutAndOpensForTheRightPin() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		AndroidPreferences settings = openSettings(app, "gina");

		tap(settings, "setting_lock");
		app.await(ScreenLockActivity.class);
		assertEquals("Choose a PIN", text(R.id.message));
		typePin("1234");
		assertEquals("Confirm your PIN", text(R.id.message));
		typePin("1234");
		assertEquals("The new PIN is set.", ShadowToast.getTextOfLatestToast());
		app.await(AndroidPreferences.class);
		assertEquals("Change PIN", settings.findPreference("setting_lock").getTitle().toString());

		// Lock timeout: immediately. The user leaves the app and comes back.
		tap(settings, "setting_timeout");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, AppPreferences.getTimeout(context));
		app.away(3500);
		app.await(ScreenLockActivity.class);
		assertEquals("Enter your PIN", text(R.id.message));
		assertEquals(60 * 60 * 1000, MetaExecutor.timeoutMillis);

		typePin("9999");
		assertFalse(app.screen().findViewById(R.id.n1).isEnabled());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(app.screen().findViewById(R.id.n1).isEnabled());
		assertEquals("Wrong PIN.", text(R.id.message));
		app.type(R.id.pin, "");
		typePin("1234");
		app.await(AndroidPreferences.class);
		assertEquals(5 * 60 * 1000, MetaExecutor.timeoutMillis);

		// Changing the PIN is cancelled at its confirmation: the PIN stays.
		tap(settings, "setting_lock");
		app.await(ScreenLockActivity.class);
		assertEquals("Confirm your PIN", text(R.id.message));
		app.screen().onBackPressed();
		app.await(AndroidPreferences.class);
		assertTrue(AppPreferences.hasPin(context));

		tap(settings, "setting_lock_clear");
		app.await(ScreenLockActivity.class);
		typePin("1234");
		assertEquals("The screen lock is off.", ShadowToast.getTextOfLatestToast());
		app.await(AndroidPreferences.class);
		assertFalse(AppPreferences.hasPin(context));
		assertEquals("Set a PIN", settings.findPreference("setting_lock").getTitle().toString());
	}

	private String text(int id) {
		return ((TextView) app.screen().findViewById(id)).getText().toString();
	}

	/** Types the PIN on the keypad and taps OK. */
	private void typePin(String pin) {
		int[] keys = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9 };
		for (char c : pin.toCharArray()) {
			app.tap(keys[c - '0']);
		}
		app.tap(R.id.nOk);
	}

	/** A new user creates an account, signs in and opens the settings from the dashboard's menu. */
	static AndroidPreferences openSettings(AppDriver app, String user) throws Exception {
		assertNull(app.createAccount(user, user + "@example.com", "Secret-pass-42"));
		app.signInToDashboard(user, "Secret-pass-42");
		Shadows.shadowOf(app.screen()).clickMenuItem(R.id.menu_settings);
		app.await(AndroidPreferences.class);
		return (AndroidPreferences) app.screen();
	}

	/** Taps the settings row with the given key and returns the intent it starts. */
	static Intent tap(PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			Object item = screen.getRootAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				activity.getListView().performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return Shadows.shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + key);
	}
}
