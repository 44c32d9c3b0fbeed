/*
 * Renders the coordinator's pending upload jobs as an HTML list for a titled info section, each
 * entry showing the job's text and progress text, or 0 when none are pending.
 */
package app.uploads;

import app.upload2.UploadCoordinator;

import info.TitledItem;

import jobs.Job;

import java.util.Set;

public final class UploadsSection extends TitledItem {	
	
	private UploadCoordinator manager;
	
	public UploadsSection (UploadCoordinator manager) {
		
		super ("Uploads");
		this.manager = manager;
	}

	@Override public final String getText () {
		
		String result = "";
		
		Set<Job> pending = manager.getRouter ().getPending ();
		
		result += "<strong>Pending Uploads:</strong> ";
		if (pending.size () > 0) {
			
			result += "<ul>";
			for (Job j : pending) result += "<li>" + j + ", " + j.getProgressText () + "</li>";
			result += "</ul>";
		}
		else result += "0";
		
		return result;
	}
}
