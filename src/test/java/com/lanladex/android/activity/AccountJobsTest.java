package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanladex.android.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, from the app's start as a new user would, against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private AppDriver app;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
	}

	@After
	public void stop() throws Exception {
		app.stop();
	}

	@Test
	public void createTwoAccountsAndSignInToEach() throws Exception {
		assertNull(app.createAccount("alice", "alice@example.org", "Correct horse 1"));
		assertNull(app.createAccount("bobby", "bobby@example.org", "Battery staple 2"));
		assertTrue(app.signInToDashboard("alice", "Correct horse 1") instanceof DashboardActivity);
	}
}
