/*
 * Lists upload jobs through a JobListAdapter that refresh rebuilds from the service, together with
 * its item click listener. A long-press context menu offers remove, cancel or retry according to
 * the job's state. The options menu clears jobs and drops upload notifications once no ready jobs
 * remain. The adapter's listener is registered on every resume and unregistered on destroy, or on
 * pause when finishing.
 */
package com.lanladex.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import ui.adapter.JobListAdapter;
import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadJob;
import com.lanladex.android.service.jobs.uploads.UploadState;

public class JobsActivity extends LanladexListActivity {

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Item 2 (remove from list) is offered for finished jobs, and item 1 (cancel) for
		// unfinished jobs this user owns. Item 3 (retry) is added for failed jobs on its own,
		// separately from the first choice.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		UploadJob job = getUploadAdapter().getJob(info.position);
		if (job != null) {
			menu.setHeaderTitle(job.getName());
			if (job.getState().isFinished()) {
				menu.add(ContextMenu.NONE, 2, ContextMenu.NONE, R.string.menu_remove_upload_from_list);
			} else if (job.isOwner()) {
				menu.add(ContextMenu.NONE, 1, ContextMenu.NONE, R.string.menu_cancel_upload);
			}
			if (UploadState.FAILED.equals(job.getState())) {
				menu.add(ContextMenu.NONE, 3, ContextMenu.NONE, R.string.menu_retry_upload);
			}
		}
	}

	private JobListAdapter getUploadAdapter() {
		// Returns whatever adapter refresh last set; it is null before the first refresh, which is
		// why the lifecycle methods check for null.
		return (JobListAdapter) getListView().getAdapter();
	}

	@Override
	public final void refresh() {
		super.refresh();
		// A new adapter is built on every refresh, and the click listener receives this same
		// instance.
		final JobListAdapter listAdapter = new JobListAdapter(this, getLanladexService());
		setListAdapter(listAdapter);
		getListView().setOnItemClickListener(new JobItemClickListener(this, listAdapter));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle b) {
		Dialog dialog = null;
		switch (id) {
		case 8:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setTitle("");
			((ProgressDialog) dialog).setMessage(b.getString("extra.progressText"));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(false);
			break;
		default:
			dialog = super.onCreateDialog(id, b);

		}
		return dialog;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int count = getUploadAdapter().getCount();
		// The position is checked against the current count because the list may have changed
		// since the menu opened; a stale position is consumed by returning true without acting.
		if (count > 0 && menuInfo.position < count) {
			UploadJob job = getUploadAdapter().getJob(menuInfo.position);
			switch (item.getItemId()) {
			case 1:
				// Item 1 cancels through RemoveUploadTask; item 2 drops the job from jobList
				// directly; item 3 runs DeleteFileTask with the job's file key and then leaves the
				// switch to return true.
				new RemoveUploadTask(this, job, menuInfo).execute();
				return true;
			case 2:
				getLanladexService().getUploadManager().jobList.removeJob(job);
				return true;
			case 3:
				new DeleteFileTask(this, this, job).execute(job.getFileKey());
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.clear_jobs_menu_item, menu);
		inflater.inflate(R.menu.sign_out_menu_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = true;
		if (item.getItemId() == R.id.menu_clear_uploads) {
			// Upload notifications are cleared only when, after removal, no ready jobs remain.
			getLanladexService().getUploadManager().jobList.removeJobs(true);
			if (getLanladexService().getUploadManager().jobList.countReadyJobs() == 0) {
				getLanladexService().clearUploadNotifications();
			}
		} else {
			back = super.onOptionsItemSelected(item);
		}

		return back;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobs_view);
		final String info = new StringBuilder()
				.append("<strong>")
				.append(getString(R.string.no_uploads))
				.append("</strong><br /><br />")
				.append(getString(R.string.no_uploads_help))
				.toString();
		final Spanned helpText = Html.fromHtml(info);
		((TextView) findViewById(R.id.empty_list_text)).setText(helpText);
		// Long-pressing a list row calls onCreateContextMenu above.
		registerForContextMenu(getListView());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getUploadAdapter() != null && isFinishing()) {
			getUploadAdapter().unregisterListener();
		}
	}

	@Override
	public void onDestroy() {
		if (getUploadAdapter() != null) {
			getUploadAdapter().unregisterListener();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getUploadAdapter() != null) {
			// Registered on every resume so the adapter receives job updates while the screen is
			// visible.
			getUploadAdapter().registerListener();
		}
	}
}
