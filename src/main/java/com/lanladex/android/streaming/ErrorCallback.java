/*
 * Single-method callback through which a failure is handed on as a Throwable.
 */
package com.lanladex.android.streaming;

public interface ErrorCallback {

	public void onError(Throwable t);

}
