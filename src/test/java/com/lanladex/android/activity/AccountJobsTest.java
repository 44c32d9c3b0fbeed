package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, from the app's start as a new user would, against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppDriver.Started {

	@Test
	public void createTwoAccountsThenSignInToEachSigningOutBetween() throws Exception {
		assertNull(app.createAccount("alice", "alice@example.org", "Correct horse 1"));
		assertNull(app.createAccount("bobby", "bobby@example.org", "Battery staple 2"));
		assertEquals(2, app.server.store.names.size());
		app.signInToDashboard("alice", "Correct horse 1");
		// Sign out returns to the sign-in screen, the name kept, the password gone.
		assertNull(app.signOut());
		assertEquals("alice", ((EditText) app.screen().findViewById(R.id.userInput)).getText().toString());
		assertEquals("", ((EditText) app.screen().findViewById(R.id.passwordInput)).getText().toString());
		app.signInToDashboard("bobby", "Battery staple 2");
	}

	@Test
	public void withAutoLoginANewStartReachesTheDashboard() throws Exception {
		assertNull(app.createAccount("dave1", "dave@example.org", "Correct horse 1"));
		app.signInToDashboard("dave1", "Correct horse 1");
		app.restart();
		assertNull(app.await(DashboardActivity.class));
	}

	@Test
	public void wrongPasswordAndShortNameGetTheAppsMessages() throws Exception {
		assertEquals("The name is too short: at least 4 characters.",
				app.createAccount("eve", "eve@example.org", "Correct horse 1"));
		app.confirmDialog();
		assertNull(app.createAccount("erin", "erin@example.org", "Correct horse 1"));
		assertEquals("The user name or password is wrong.", app.signIn("erin", "Wrong horse 1"));
	}

	@Test
	public void theSameNameTwiceIsTaken() throws Exception {
		assertNull(app.createAccount("frank", "frank@example.org", "Correct horse 1"));
		assertEquals(app.screen().getString(R.string.create_account_failed_username_taken),
				app.createAccount("frank", "frank2@example.org", "Battery staple 2"));
	}
}
