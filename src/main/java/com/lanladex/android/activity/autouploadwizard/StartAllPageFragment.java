package com.lanladex.android.activity.autouploadwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseFragment;
import com.lanladex.android.autoupload.AutoUploadFolderScanner;
import com.lanladex.android.autoupload.AutoUploadScheduler;

/**
 * Fragment for the third page of the auto-upload-wizard, that
 * contains the buttons to start all of the photos, or only new
 * photos
 */
public final class StartAllPageFragment extends BaseFragment {
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return (ViewGroup) inflater.inflate(R.layout.autouploadwizard_page_three, container, false);
	}
	
	/**
	 * Check which radio button is checked, and sets the auto-upload status according to that
	 */
	public final void startAutoUpload() {
		// Get the selected option from the layout
		RadioButton startAll = getActivity().findViewById(R.id.autouploadwizard_page_three_radio_startall);

		// Built on each call; both branches below use this scheduler.
		AutoUploadScheduler scheduler = new AutoUploadScheduler(getActivity());
		
		// "Start all" goes straight to the scheduler. Otherwise a folder scan runs on a new
		// thread, so the click handler does not wait for it.
		if (startAll.isChecked()) { // start all photos
			scheduler.start();
		} else { // start only new photos
			AutoUploadFolderScanner scanner = new AutoUploadFolderScanner(scheduler, scheduler.context, true);
			new Thread(scanner).start();
		}
	}

}
