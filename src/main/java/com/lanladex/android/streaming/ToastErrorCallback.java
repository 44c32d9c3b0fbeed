/*
 * Error callback that ignores the throwable and shows the generic media player error string as a
 * long toast over the activity.
 */
package com.lanladex.android.streaming;

import android.widget.Toast;

import com.lanladex.android.R;

final class ToastErrorCallback implements ErrorCallback {

	final MediaViewActivity activity;

	ToastErrorCallback(MediaViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onError(Throwable t) {
		Toast.makeText(activity, R.string.error_mediaplayer, Toast.LENGTH_LONG)
		.show();
	}
}
