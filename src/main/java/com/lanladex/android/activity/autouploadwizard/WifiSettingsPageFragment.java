/*
 * First wizard page: it shows two radio buttons preset from the stored wifi-only upload setting
 * and writes that setting back whenever the wifi-only button changes.
 */
package com.lanladex.android.activity.autouploadwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lanladex.android.R;
import com.lanladex.android.activity.BaseFragment;
import com.lanladex.android.AppPreferences;

/**
 * Fragment for the first page of the auto-upload-wizard, that
 * contains the wifi settings
 *
 */
public final class WifiSettingsPageFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup l = (ViewGroup) inflater.inflate(R.layout.autouploadwizard_page_one, container, false);
		
		RadioButton wifiCell = l.findViewById(R.id.autouploadwizard_page_one_radio_wificell);
		RadioButton wifiOnly = l.findViewById(R.id.autouploadwizard_page_one_radio_wifionly);
		
		// Both buttons are set explicitly so that exactly one is checked, whatever the layout's
		// defaults are.
		if (AppPreferences.isUploadWifiOnly(inflater.getContext())) {
			wifiCell.setChecked(false);
			wifiOnly.setChecked(true);
		} else {
			wifiCell.setChecked(true);
			wifiOnly.setChecked(false);
		}
		
		// Only the wifi-only button has a listener, so choosing the other option is saved only
		// through this button becoming unchecked.
		wifiOnly.setOnCheckedChangeListener(this);
		
		return l;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// The stored flag mirrors this button's checked state: checked saves true and unchecked
		// saves false.
		if (isChecked) {
			AppPreferences.setUploadWifiOnly(getActivity(), true);
		}
		else {
			AppPreferences.setUploadWifiOnly(getActivity(), false);
		}
	}
}
