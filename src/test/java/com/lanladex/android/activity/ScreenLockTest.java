package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import app.queue.MetaExecutor;
import com.lanladex.android.AppDriver;
import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen lock, from the settings screen: a PIN is set, leaving the app for the timeout locks
 * it, a wrong PIN makes the user wait, the right one opens it and the service runs again; the
 * PIN is removed, and backing out of its confirmation keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

	@Test
	public void pinLocksAfterTheTimeoutAndOpensForTheRightPin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, LanladexService.class);
		LanladexService service = Robolectric.buildService(LanladexService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(bind));
		ActivityController<AndroidPreferences> settings = Robolectric.buildActivity(AndroidPreferences.class).setup();

		ActivityController<ScreenLockActivity> lock = open(settings, tap(settings.get(), "setting_lock"));
		assertEquals("Choose a PIN", text(lock.get(), R.id.message));
		lock = open(settings, typePin(lock, "1234"));
		assertEquals("Confirm your PIN", text(lock.get(), R.id.message));
		typePin(lock, "1234");
		assertEquals("The new PIN is set.", ShadowToast.getTextOfLatestToast());
		back(settings, lock);
		assertEquals("Change PIN", settings.get().findPreference("setting_lock").getTitle().toString());
		assertTrue(AppPreferences.hasPin(app));

		// Lock timeout: immediately. The user leaves the app and comes back.
		tap(settings.get(), "setting_timeout");
		android.app.AlertDialog choices = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		choices.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, AppPreferences.getTimeout(app));
		settings.pause().stop();
		Thread.sleep(3500);
		settings.restart().start().resume();
		assertEquals(60 * 60 * 1000, MetaExecutor.timeoutMillis);
		Intent locked = Shadows.shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		lock = open(settings, locked);
		assertEquals("Enter your PIN", text(lock.get(), R.id.message));

		typePin(lock, "9999");
		assertFalse(lock.get().findViewById(R.id.n1).isEnabled());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(lock.get().findViewById(R.id.n1).isEnabled());
		assertEquals("Wrong PIN.", text(lock.get(), R.id.message));
		((TextView) lock.get().findViewById(R.id.pin)).setText("");
		typePin(lock, "1234");
		assertTrue(lock.get().isFinishing());
		Shadows.shadowOf(settings.get()).receiveResult(locked, Activity.RESULT_OK, null);
		back(settings, lock);
		assertEquals(5 * 60 * 1000, MetaExecutor.timeoutMillis);

		// Changing the PIN is cancelled at its confirmation: the PIN stays.
		lock = open(settings, tap(settings.get(), "setting_lock"));
		assertEquals("Confirm your PIN", text(lock.get(), R.id.message));
		lock.get().onBackPressed();
		assertTrue(lock.get().isFinishing());
		back(settings, lock);
		assertTrue(AppPreferences.hasPin(app));

		lock = open(settings, tap(settings.get(), "setting_lock_clear"));
		typePin(lock, "1234");
		assertEquals("The screen lock is off.", ShadowToast.getTextOfLatestToast());
		back(settings, lock);
		assertFalse(AppPreferences.hasPin(app));
		assertEquals("Set a PIN", settings.get().findPreference("setting_lock").getTitle().toString());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				activity.getListView().performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return Shadows.shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Types the PIN on the keypad and taps OK; returns what that starts. */
	static Intent typePin(ActivityController<ScreenLockActivity> lock, String pin) {
		int[] keys = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9 };
		for (char c : pin.toCharArray()) {
			lock.get().findViewById(keys[c - '0']).performClick();
		}
		lock.get().findViewById(R.id.nOk).performClick();
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(lock.get()).getNextStartedActivity();
	}

	/** Shows the started screen over the current one. */
	static ActivityController<ScreenLockActivity> open(ActivityController<? extends Activity> under, Intent intent) {
		under.pause();
		ActivityController<ScreenLockActivity> c = Robolectric.buildActivity(ScreenLockActivity.class, intent).setup();
		under.stop();
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The finished screen goes and the one under it comes back. */
	static void back(ActivityController<? extends Activity> under, ActivityController<? extends Activity> top) {
		top.pause();
		under.restart().start().resume();
		top.stop().destroy();
		ShadowLooper.idleMainLooper();
	}
}
