/*
 * Applies a timeout chosen from a list preference. It stores the value, passes it to the session
 * manager and rewrites the summary.
 */
package com.lanladex.android.activity;

import android.preference.ListPreference;
import android.preference.Preference;

import com.lanladex.android.AppPreferences;

final class CacheSizeChangeListener
implements
	Preference.OnPreferenceChangeListener
{
	final AndroidPreferences preferences;
	final ListPreference preference;
	final String zeroSummary;
	final String summaryFormat;

	CacheSizeChangeListener(final AndroidPreferences preferences, final ListPreference preference, final String zeroSummary, final String summaryFormat)
	{
		this.preferences = preferences;
		this.preference = preference;
		this.zeroSummary = zeroSummary;
		this.summaryFormat = summaryFormat;
	}

	@Override
	public final boolean onPreferenceChange(final Preference p, final Object o)
	{
		// List entries arrive as strings. A non-numeric entry throws NumberFormatException before
		// anything is stored.
		final long value = Long.parseLong((String) o);

		AppPreferences.setTimeout(this.preferences, value);

		// Updates both the stored preference and the running lock timer.
		this.preferences.getLanladexService().getApp().getSessionManager().setTimeout(value);

		// Zero gets its own text. Any other value fills summaryFormat, so "15" shows the format
		// with 15 in it.
		this.preference
				.setSummary(value == 0 ? this.zeroSummary : String.format(this.summaryFormat, value));

		return true;
	}
}
