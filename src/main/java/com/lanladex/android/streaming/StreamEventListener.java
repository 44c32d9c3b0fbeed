/*
 * Callbacks for a stream starting, reporting a long position and passing text messages.
 */
package com.lanladex.android.streaming;

public interface StreamEventListener {

	public void onStarted();

	public void onProgress(long currentPosition);
	public void onMessage(String message);

}
