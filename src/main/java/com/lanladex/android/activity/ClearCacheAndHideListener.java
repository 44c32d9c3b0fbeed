/*
 * Click handler that empties the application's navigation stack and then shows the groups home
 * with a slide-from-left animation.
 */
package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.R;

/**
 *   Clears the navigation history and shows the groups home. 
 */
final class ClearCacheAndHideListener implements View.OnClickListener {
	
	final DashboardActivity activity;

	ClearCacheAndHideListener(DashboardActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
        // The stack is cleared before the home is shown, so the groups screen starts with no
        // earlier history behind it.
        activity.getLanladexApplication().getNavigationStack().clear();
        activity.showGroupsHome();
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

}
