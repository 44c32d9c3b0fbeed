package com.lanladex.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import app.error.FlaggedException;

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
			// The account is named by the owner's login name (its text form). If the lookup throws
			// FlaggedException, the address is opened without the account parameter.
			shopIntent.setData( Uri.parse( "https://www.cloudapp.example/purchase/storage?account="
			        + this.preferences.activityHelper.getService().getSyncManager().getNodeType().getName() ) );
		}
		catch ( final FlaggedException e )
		{
			shopIntent.setData( Uri.parse( "https://www.cloudapp.example/purchase/storage" ) );
		}

		this.preferences.startActivity( shopIntent );

		return true;
	}
}
