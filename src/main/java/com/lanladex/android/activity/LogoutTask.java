/*
 * Logs out off the main thread and then returns to the login screen. doInBackground takes uploads
 * offline, clears the navigation stack and current screen, and closes the session. It then clears
 * the stored credentials and PIN and sets RESULT_FIRST_USER on the host activity. onPostExecute
 * passes the result to returnToLogin, which removes dialog 7, starts LoginActivity and finishes
 * the host activity.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.service.LanladexService;


public class LogoutTask extends AsyncTask {
	private final LanladexService service;
	private final LanladexApplication app;
	private final ListHost host;

	@Override
	protected Object doInBackground(Object[] params) {
		service.getUploadManager().goOffline();
		app.getNavigationStack().clear();
		app.setCurrentScreen(null);
		service.closeSession();
		AppPreferences.clearCredentials(host.getActivity());
		AppPreferences.clearPin(host.getActivity());
		host.getActivity().setResult(Activity.RESULT_FIRST_USER);
		return true;
	}

	@Override
	protected void onPostExecute(Object res) {
		returnToLogin((Boolean) res);
	}

	public LogoutTask(LanladexService service, LanladexApplication app, ListHost host) {
		this.service = service;
		this.app = app;
		this.host = host;
	}

	public void returnToLogin(Boolean result) {
		host.getActivity().removeDialog(7);
		Intent intent = new Intent(host.getActivity(), LoginActivity.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing LoginActivity in the task is brought forward
		// and the activities above it are closed, rather than a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		host.getActivity().startActivity(intent);
		host.getActivity().finish();
	}
}
