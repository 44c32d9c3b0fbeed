/*
 * Keeps the stored debug mode setting and the process-wide GlobalFlags.debuggable in step whenever
 * the preference changes.
 */
package com.lanladex.android.activity;

import android.preference.Preference;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.GlobalFlags;

final class BooleanPreferenceChangeListener
implements
	Preference.OnPreferenceChangeListener
{
	final AndroidPreferences preferences;

	BooleanPreferenceChangeListener( final AndroidPreferences preferences )
	{
		this.preferences = preferences;
	}

	@Override
	public final boolean onPreferenceChange( final Preference p, final Object o )
	{
		// The new value must be a Boolean, as a checkbox preference delivers. Returning true lets
		// the preference store it.
		AppPreferences.setDebugMode( this.preferences, (Boolean) o );
		GlobalFlags.debuggable = (Boolean) o;

		return true;
	}
}
