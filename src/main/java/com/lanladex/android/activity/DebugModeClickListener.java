package com.lanladex.android.activity;

import android.preference.Preference;
import android.widget.Toast;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

final class DebugModeClickListener
implements
	Preference.OnPreferenceClickListener
{
	final AndroidPreferences preferences;

	DebugModeClickListener( final AndroidPreferences preferences )
	{
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceClick( final Preference p )
	{
		if ( !AppPreferences.isDebugModeAvailable( this.preferences.getApplicationContext() ) )
		{
			// resumeCount serves as the click counter and is not reset here. Only the exact counts
			// 4 and 7 act.
			this.preferences.resumeCount++;
			
			if ( this.preferences.resumeCount == 4 )
			{
				// After 4 clicks we show a toast with something like "three more clicks to enable debug mode..."
				Toast.makeText( this.preferences.getApplicationContext(), R.string.settings_debugmode_three_more, Toast.LENGTH_SHORT ).show();
			}
			if ( this.preferences.resumeCount == 7 )
			{
				// After 7 clicks debug mode is made available, a toast is shown and the activity is finished.
				AppPreferences.enableDebugModeAvailable( this.preferences.getApplicationContext() );
				// The debug preference is refreshed before the activity finishes.
				this.preferences.updateDebugModePref();
				Toast.makeText( this.preferences.getApplicationContext(), R.string.settings_debugmode_enabled,
				                Toast.LENGTH_LONG ).show();
				preferences.finish();
			}
		}
		else
		{
			// Once debug mode is available, further clicks only show this toast.
			Toast.makeText( this.preferences.getApplicationContext(), R.string.settings_debugmode_already_available,
			                Toast.LENGTH_SHORT ).show();
		}

		return true;
	}
}
