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

		try
		{
			// The account id is added through its string form. If the lookup throws
			// ConnectionException, the address is opened without the account parameter.
			shopIntent.setData( Uri.parse( "https://www.cloudapp.example/purchase/storage?account="
			        + this.preferences.activityHelper.getService().getSyncManager().getNodeType() ) );
		}
		catch ( final ConnectionException e )
		{
			shopIntent.setData( Uri.parse( "https://www.cloudapp.example/purchase/storage" ) );
		}

		this.preferences.startActivity( shopIntent );

		return true;
	}
}
