package com.lanladex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

/**
 * First screen while no username is stored: one button to sign in, one to create an account.
 * Both open their screen with request code 1.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		findViewById(R.id.loginButton).setOnClickListener(new OpenLoginListener(this));
		findViewById(R.id.createButton).setOnClickListener(new OpenCreateAccountListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Once a sign-in has stored a username, login opens directly from now on, so this screen
		// is done.
		if (requestCode == 1 && !AppPreferences.isUsernameUnset(this)) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
