/*
 * Stores how many folder levels deep playback may go and shows that depth in the preference
 * summary.
 */
package com.lanladex.android.activity;

import android.preference.ListPreference;
import android.preference.Preference;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

final class RecursivePlayChangeListener
implements
	Preference.OnPreferenceChangeListener
{
	final AndroidPreferences preferences;
	final ListPreference preference;

	RecursivePlayChangeListener( final AndroidPreferences preferences, final ListPreference preference )
	{
		this.preferences = preferences;
		this.preference = preference;
	}

	@Override
	public final boolean onPreferenceChange( final Preference p, final Object o )
	{
		// Entries arrive as strings. "0" means no recursion and shows the none text, while "2"
		// shows the max text filled with 2.
		final int maxLevel = Integer.parseInt( (String) o );

		this.preference
				.setSummary( maxLevel == 0 ? this.preferences.getString( R.string.settings_recursiveplay_none )
				        : this.preferences.getString( R.string.settings_recursiveplay_max, maxLevel ) );

		AppPreferences.setSongsRecursive( this.preferences, maxLevel );

		// Returning true lets the list preference save the new value as well.
		return true;
	}
}
