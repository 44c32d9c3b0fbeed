package com.lanladex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import protocol.ConnectionException;

final class PurchaseStorageClickListener
implements
	Preference.OnPreferenceClickListener
{
	final AndroidPreferences preferences;

	PurchaseStorageClickListener( final AndroidPreferences preferences )
	{
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick( final Preference p )
	{
		final Intent shopIntent = new Intent( Intent.ACTION_VIEW );

		// The account is named by the owner's login name (its text form).
		shopIntent.setData( Uri.parse( "https://www.cloudapp.example/purchase/storage?account="
		        + this.preferences.activityHelper.getService().getSyncManager().getNodeType().getName() ) );

		this.preferences.startActivity( shopIntent );

		return true;
	}
}
