/*
 * Handles taps in the job list. For an upload job the user owns, it opens the job's folder through
 * JobsActivity and then finishes that screen. The start scope is MY_FILES_HOME when the folder is
 * a RemoteNode whose native item is hidden; otherwise it is GROUPS_HOME.
 */
package com.lanladex.android.activity;

import android.view.View;
import android.widget.AdapterView;

import com.lanladex.android.service.jobs.uploads.UploadJob;
import app.io.RemoteNode;
import torrent.TorrentSession;
import ui.adapter.JobListAdapter;

final class JobItemClickListener implements AdapterView.OnItemClickListener 
{
	final JobsActivity activity;
	final JobListAdapter adapter;
	JobItemClickListener(JobsActivity activity, JobListAdapter adapter)
	{
		this.activity = activity;
		this.adapter = adapter;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int idx, long id)
	{
		UploadJob job = adapter.getJob(idx);
		// A null job, or one the user does not own, makes the tap do nothing.
		if ((job != null) && job.isOwner())
		{
			TorrentSession session = job.getFolder();
			HomeScope initialScope;
			if (session instanceof RemoteNode)
			{
				initialScope = ((RemoteNode)session).getNative().isHidden() ? HomeScope.MY_FILES_HOME : HomeScope.GROUPS_HOME;
			} else
			{
				initialScope = HomeScope.GROUPS_HOME;
			}
			activity.showItem(session.getInfoHash(), initialScope);
			// finish runs only after showItem has been asked to open the folder.
			activity.finish();
		}
	}

}
