/*
 * A list screen that forwards its lifecycle and callbacks to an ActivityDelegate made in onCreate.
 * The delegate binds the service, tracks login and controls sync. Most callbacks dereference the
 * delegate, so they assume onCreate has already run.
 */
package com.lanladex.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import torrent.ItemKey;
import com.lanladex.android.service.LanladexService;

public class LanladexListActivity extends ListActivity implements ListHost
{
	public ActivityDelegate delegate;
	
	@Override
	public void refresh()
	{
		delegate.checkLogin();
	}

	@Override
	public final void showProgress() { }
	
	@Override
	public final void reloadItems() { }
	
	@Override
	public final Activity getActivity()
	{
		return this;
	}

	public final LanladexService getLanladexService()
	{
		// Null until onCreate has created the delegate.
		return this.delegate != null ? this.delegate.getService() : null;
	}

	@Override
	@TargetApi(9)
	public void onCreate( final Bundle _bundle )
	{
		super.onCreate( _bundle );
		
		this.delegate = ActivityDelegate.create(this);
		
    	this.delegate.bindLanladexService();

    	// Registers this activity with the application under its canonical class name.
    	this.delegate.getLanladexApplication().putContext(getClass().getCanonicalName(), this);
	}
	
	@Override
	public void onPause()
	{
    	// Leaving the screen ends the login through the delegate before the system pause.
    	this.delegate.logout();
		
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		this.delegate.onResume();
		
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		// Stopping pauses sync, leaving through the home button resumes it, and back stops it
		// entirely.
		this.delegate.pauseSync();
		
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		this.delegate.unbindLanladexService();
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		this.delegate.resumeSync();
        super.onUserLeaveHint();
	}
	
	@Override
	public void onBackPressed()
	{
		this.delegate.stopSync();
		super.onBackPressed();
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		
		ActivityDelegate.markUserActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Only the request and result codes are forwarded; the data intent is ignored.
		this.delegate.handleResult(requestCode, resultCode);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = this.delegate.onOptionsItemSelected(item);
		// The delegate gets the first pick; items it does not handle fall through to the default
		// handling.
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		final Dialog dialog = this.delegate.createDialog(id, args);
		// Dialog ids the delegate does not build fall back to the platform.
		return dialog == null ? super.onCreateDialog(id, args): dialog;
	}
	
    protected final void showItem(final ItemKey item, final HomeScope scope)
    {
    	this.delegate.openFileList(item, scope);
    }

	@Override
	public final void syncWithService()
	{
		this.delegate.showPendingProblem();
	}
}
