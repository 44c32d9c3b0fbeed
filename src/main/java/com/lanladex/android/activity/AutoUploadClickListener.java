/*
 * Toggles photo auto upload from a settings checkbox. A click while upload is on turns it off at
 * once; a click while it is off opens the setup wizard and leaves the box unchecked here.
 */
package com.lanladex.android.activity;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.activity.autouploadwizard.AutoUploadWizardActivity;

final class AutoUploadClickListener
implements
	Preference.OnPreferenceClickListener
{
	final AndroidPreferences preferences;
	final CheckBoxPreference preference;

	AutoUploadClickListener( final AndroidPreferences preferences, final CheckBoxPreference preference )
	{
		this.preferences = preferences;
		this.preference = preference;
	}

	@Override
	public final boolean onPreferenceClick( final Preference p )
	{
		if ( AppPreferences.isPhotoUploadEnabled( this.preferences ) )
		{
			// The stored flag and the visible checkbox are both cleared, so the two stay in step.
			AppPreferences.setPhotoUploadEnabled( this.preferences, false );
			this.preference.setChecked( false );
		}
		else
		{
			Intent wizardIntent = new Intent( this.preferences, AutoUploadWizardActivity.class );
			// Request code 1 tags the wizard's result when it comes back to the settings activity.
			this.preferences.startActivityForResult( wizardIntent, 1 );
		}
		
		return true;
	}
}
