package com.lanladex.android.activity;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.LanladexService;

public class LanladexListFragment
extends
	ListFragment
{
	/**
	 * Set in onViewCreated and cleared after onDestroyView; getListView returns null while this is false.
	 */
	private boolean listVisible = false;

	public LanladexListFragment() { }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The cast fails unless getActivity() is a BaseFragmentActivity; a null passes through, and the
	 * getters below check for it.
	 */
	protected BaseFragmentActivity getParentActivity()
	{
		return (BaseFragmentActivity) getActivity();
	}
	
	@Override
	public ListView getListView()
	{
		// The list view is only handed out while the fragment's view exists.
		return listVisible ? super.getListView() : null;
	}

	public final LanladexService getLanladexService()
	{
		// These getters return null while no parent activity is reachable.
		return this.getParentActivity() != null ? this.getParentActivity().getLanladexService() : null;
	}

	public final ActivityDelegate getDelegate()
	{
		return this.getParentActivity() != null ? this.getParentActivity().getDelegate() : null;
	}

	public final LanladexApplication getLanladexApplication()
	{
		return this.getParentActivity() != null ? this.getParentActivity().getLanladexApplication() : null;
	}

	public void onFragmentReady() { }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.listVisible = true;
	}
	
	@Override
    public final void onDestroyView()
    {
        // Cleared after super.onDestroyView(), so the list view stays hidden until the next
        // onViewCreated.
        super.onDestroyView();
		this.listVisible = false;
    }
}
