/*
 * Supplies the wizard's three page fragments from a fixed list built once in the constructor, so
 * getItem returns the same instance for a given position every time.
 */
package com.lanladex.android.activity.autouploadwizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public final class WizardPagerAdapter extends FragmentPagerAdapter {
	
	List<Fragment> pages = new ArrayList<Fragment>();
	
	public WizardPagerAdapter(FragmentManager fm) {
		super(fm);
		// The add order sets the page indices 0 to 2, and the activity treats index 2 as the start
		// page.
		this.pages.add(new WifiSettingsPageFragment());
		this.pages.add(new FolderSelectionPageFragment());
		this.pages.add(new StartAllPageFragment());
	}

	@Override
	public final int getCount() {
		return this.pages.size();
	}

	@Override
	public final Fragment getItem(int position) {
		return this.pages.get(position);
	}
}
