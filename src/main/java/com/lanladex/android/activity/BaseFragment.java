package com.lanladex.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanladex.android.service.LanladexService;

public class BaseFragment extends Fragment{
	@Override
	public final void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	}

	protected BaseFragmentActivity getBaseActivity()
	{
	    return (BaseFragmentActivity)getActivity();
	}
	
	/**
	 * Returns null when there is no base activity, so callers must handle a missing service.
	 */
	public final LanladexService getLanladexService()
	{
	    return getBaseActivity() != null ? getBaseActivity().getLanladexService() : null;
	}

	/**
	 * Sets up the fragment's views once it is attached; subclasses that have views override it.
	 */
	public void setupViews()
	{
	}

	/**
	 * Does nothing here; subclasses may override it.
	 */
	public void onRefresh()
	{
	}
}
