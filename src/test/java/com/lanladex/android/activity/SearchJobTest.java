package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** Search in a folder from the app's start, as a new user would, against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest extends AppDriver.Started {

	@Test
	public void searchFindsAFolderByNameAndNothingForAnotherName() throws Exception {
		assertNull(app.createAccount("alice", "alice@example.org", "Correct horse 1"));
		app.dashboard("alice", "Correct horse 1");
		app.tap(R.id.home_btn_myfiles);
		assertNull(app.await(FragmentedListActivity.class));
		FragmentedListActivity list = (FragmentedListActivity) app.screen();
		for (String name : new String[] {"Photos", "Music"}) {
			app.newFolder(name);
		}
		// the user sees both folders, then searches
		assertTrue(app.idleUntil(() -> list.listFragment.getListAdapter() != null
				&& list.listFragment.getListAdapter().getCount() >= 2, 30_000));
		// the index takes in new folders in the background: the user searches again until it has them
		String found = search(list, "Photos");
		for (long end = System.currentTimeMillis() + 30_000; !found.contains("size:1")
				&& System.currentTimeMillis() < end; found = search(list, "Photos")) {
			Thread.sleep(500);
		}
		assertEquals("final search result. size:1 query:Photos", found);
		assertEquals("final search result. size:0 query:Nowhere", search(list, "Nowhere"));
	}

	/** Taps Search, types the query, taps the search button; returns the final result's log line. */
	private String search(FragmentedListActivity list, String query) throws Exception {
		ShadowLog.clear();
		Shadows.shadowOf(list).clickMenuItem(R.id.menu_search);
		app.enter(R.id.search_input, query);
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end;) {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("lanladex.FragmentedListActivity")) {
				if (item.msg.startsWith("final search result")) {
					return item.msg;
				}
			}
			app.await(FragmentedListActivity.class);
			Thread.sleep(20);
		}
		return null;
	}
}
