/*
 * Action bar setup for API 11 and later, where getActionBar and invalidateOptionsMenu exist. It
 * paints the bar, hides the home icon, shows the title and rebuilds the menu on request.
 */
package com.lanladex.android.activity;

import android.annotation.TargetApi;

import com.lanladex.android.R;

@TargetApi(11)
public final class HoneycombActionBarHelper extends ActivityDelegate
{
	protected HoneycombActionBarHelper(final ListHost host)
	{
		super(host);
	}

	@Override
	public final void setupActionBar()
	{
		this.host.getActivity().getActionBar().setBackgroundDrawable(this.host.getActivity().getResources().getDrawable(R.drawable.actionbar_bg));
		this.host.getActivity().getActionBar().setDisplayShowHomeEnabled(false);
		this.host.getActivity().getActionBar().setDisplayShowTitleEnabled(true);
	}

	/**
	 * The native action bar needs no extra buttons here.
	 */
	@Override
	public final void addActionBarButtons()
	{
	}

	@Override
	public final void invalidateMenu()
	{
		this.host.getActivity().invalidateOptionsMenu();
	}
}
