/*
 * Search callback that only writes to the log. Errors are logged with their query, and each
 * intermediate or final batch logs its sorted result count and query; deliverResults returns true
 * for every batch.
 */
package com.lanladex.android.activity;

import android.util.Log;

import search.ResultCollector;
import search.SearchCallback;

final class SearchCallbackImpl implements SearchCallback {
    final SearchDialogListener parent;
		
	SearchCallbackImpl(SearchDialogListener parent) {
        this.parent = parent;
	}
		
	

	@Override
	public final void onError(String query, Throwable e) {
		Log.e("lanladex.FragmentedListActivity","error searching for "+ query,e);
	}

	@Override
	public final boolean deliverResults(String query, ResultCollector resultCollector) {
		String msg = "intermediate search result. size:"+
		resultCollector.toSortedArray().length+
		" query:"+ query;	
		Log.d("lanladex.FragmentedListActivity", msg);
	return true;
	}

	@Override
	public final void deliverImmediate(String query, ResultCollector resultCollector) {
		String msg = "final search result. size:"+
		resultCollector.toSortedArray().length+
		" query:"+ query;	
		Log.d("lanladex.FragmentedListActivity", msg);
	}
}
