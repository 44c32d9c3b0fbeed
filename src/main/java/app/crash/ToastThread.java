/*
 * Shows one long toast with the crash handler's context on a thread that prepares its own Looper.
 */
package app.crash;

import android.os.Looper;
import android.widget.Toast;

final class ToastThread extends Thread {
	
	final CrashHandler crashHandler;
	final String message;
	
	ToastThread( final CrashHandler handler, final String message ) {
		this.crashHandler = handler;
		this.message = message;
	}

	@Override
	public final void run() {
		// for toast Looper.prepare()
		Looper.prepare(); 
		Toast.makeText( this.crashHandler.context, this.message, Toast.LENGTH_LONG ).show();
		// loop() blocks, so this thread keeps running after the toast is shown.
		Looper.loop();
	}

}
