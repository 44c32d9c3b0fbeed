package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.dialog.DetailsDialog;
import com.lanladex.android.service.jobs.uploads.UploadState;

import java.time.Year;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Details of a file, from its row's menu in "My files", as a new user would, against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobTest extends AppDriver.Started {

	@Test
	public void detailsOfAnUploadedFileShowItsNameSizeAndDates() throws Exception {
		TransferSteps s = new TransferSteps(app);
		FragmentedListActivity folder = s.filesFolder("reader");
		s.upload(TransferSteps.file("notes.bin", 1000));
		s.awaitJobs(UploadState.DONE, 1);
		// back to the dashboard, "My files" and "Files" again: the list shows the stored file
		folder = s.awaitListed(folder, Arrays.asList("notes.bin"));
		s.contextMenu(TransferSteps.list(folder), TransferSteps.rows(TransferSteps.list(folder)).indexOf("notes.bin"),
				R.string.menu_show_details);
		assertTrue(s.app.screen() instanceof DetailsDialog);
		// the dialog shows its progress until the item is loaded, then its facts
		s.idleUntil(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.detail_table)
				.getVisibility() == View.VISIBLE);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		Map<String, String> facts = new LinkedHashMap<>();
		TableLayout table = (TableLayout) shown.findViewById(R.id.detail_table);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			facts.put(((TextView) row.findViewById(R.id.detail_table_key)).getText().toString(),
					((TextView) row.findViewById(R.id.detail_table_value)).getText().toString());
		}
		assertEquals("notes.bin", Shadows.shadowOf(shown).getTitle());
		assertEquals("1000 B", facts.get("Size"));
		// added and modified today, by the upload
		String year = String.valueOf(Year.now().getValue());
		assertTrue(facts.toString(), facts.get("Added").contains(year) && facts.get("Modified").contains(year));
	}
}
