/*
 * Handles the choice in the sort dialog: option 0 stores sort type 1 and option 1 stores 3. Then
 * the current parent, if there is one, is refreshed and fires a GENERAL event.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;
import app.access.ElementEvent;

final class ViewModeDialogListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	ViewModeDialogListener(FragmentedListActivity activity)
	{
		this.activity = activity;
		
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int item)
	{
		switch (item)
		{
		case 0:
			AppPreferences.setSortType(activity, 1);
			break;
		case 1:
			AppPreferences.setSortType(activity, 3);
			break;
		}
		// Any other index leaves the preference unchanged but still triggers the refresh.
		if (activity.listFragment.getCurrentParent() != null)
		{
			activity.listFragment.getCurrentParent().refresh();
			activity.listFragment.getCurrentParent().fireEvent(ElementEvent.GENERAL, null);
		}
	}
}
