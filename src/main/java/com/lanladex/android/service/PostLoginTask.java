/*
 * Runs the LogoutTask flow. Once it returns the user to login, it leaves exactly one queued
 * problem carrying the given title and content, so the login screen shows that message.
 */
package com.lanladex.android.service;

import com.lanladex.android.LanladexApplication;
import com.lanladex.android.activity.ListHost;
import com.lanladex.android.activity.LogoutTask;

final class PostLoginTask extends LogoutTask {
	final LanladexService service2;
	final String title;
	final String content;

	PostLoginTask(LanladexService lanladexService,
			final LanladexService service, final LanladexApplication application,
			final ListHost listActivity, String title, String content) {
		super(service, application, listActivity);
		this.service2 = lanladexService;
		this.title = title;
		this.content = content;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		returnToLogin((Boolean) result);
	}

	@Override
	public final void returnToLogin(final Boolean startLogin) {
		super.returnToLogin(startLogin);
		// Clearing first drops stale problems and keeps the queue's size cap from discarding this
		// message.
		service2.problemQueue.problems.clear();
		service2.problemQueue.enqueue(null, title, content, false);
	}
}
