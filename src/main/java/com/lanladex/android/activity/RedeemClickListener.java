/*
 * Opens the redeem-code input dialog from settings. The dialog reaches the settings activity
 * through this listener's preferences field.
 */
package com.lanladex.android.activity;

import android.preference.Preference;

final class RedeemClickListener
implements
	Preference.OnPreferenceClickListener
{
	final AndroidPreferences preferences;

	RedeemClickListener( final AndroidPreferences preferences )
	{
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick( final Preference p )
	{
		RedeemCodeDialog dialog = new RedeemCodeDialog( this, this.preferences );
		dialog.show();
		return true;
	}
}
