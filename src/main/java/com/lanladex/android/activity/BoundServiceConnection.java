/*
 * Connects the background service to a list screen. When the service binds, its instance is stored
 * on the ActivityDelegate, and then the ListHost is refreshed and synced against it.
 */
package com.lanladex.android.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lanladex.android.service.ServiceBinder;

final class BoundServiceConnection implements ServiceConnection
{
	final ActivityDelegate fragment;
	final ListHost listHost;
	
	BoundServiceConnection(ActivityDelegate fragment, ListHost listHost)
	{
		this.fragment = fragment;
		this.listHost = listHost;
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// This is set first, so the refresh and sync that follow run with the service already on
		// the delegate.
		fragment.service = ((ServiceBinder)binder).getService();
		listHost.refresh();
		listHost.syncWithService();
	}
}
