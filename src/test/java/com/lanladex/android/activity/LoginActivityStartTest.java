package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;


import com.lanladex.android.AppPreferences;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.R;
import com.lanladex.android.service.LanladexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The start: the manifest's launcher leads to StartActivity without a stored username, else to login_view. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityStartTest {

	@Test
	public void launcherWithoutUsernameOpensStartActivity() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof LanladexApplication);
		bindService(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher(app)).setup().get();
		Intent next = Shadows.shadowOf(login).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void launcherWithUsernameShowsLoginWithIt() {
		Application app = RuntimeEnvironment.getApplication();
		AppPreferences.saveCredentials(app, "alice", "");
		bindService(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher(app)).setup().get();
		EditText user = login.findViewById(R.id.userInput);
		assertEquals("alice", user.getText().toString());
	}

	/** Binds LanladexService as the system would when BaseActivity asks for it. */
	private static void bindService(Application app) {
		Intent intent = new Intent(app, LanladexService.class);
		LanladexService service = Robolectric.buildService(LanladexService.class, intent).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(intent));
	}

	private static Intent launcher(Application app) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class);
	}
}
