/*
 * Holds one lazily created native application per process. The constructor loads the native
 * libraries unless Flags.slowMode is set, starts a daemon PalThread, and blocks until that thread
 * has run init; startPALApplication then keeps running on that thread. stopInstance stops the
 * application and clears the instance, so the next getInstance builds a fresh one.
 */
package com.lanladex.roof.pal;

import app.session.SessionManager;
import flags.Flags;
import sysinfo.ByteSupplier;

import java.util.concurrent.CountDownLatch;

public class PALApplicationJNI {
	
	private static PALApplicationJNI instance;

	public static void initialize() {
		getInstance();
	}

	public synchronized static PALApplicationJNI getInstance() {
		if (null == instance) {
			instance = new PALApplicationJNI();
		}
		return instance;
	}

	public static synchronized void stopInstance() {
		if (instance != null) {
			instance.stopPALApplication();
			instance = null;
		}
	}
	
	public PALApplicationJNI() {
		if (!Flags.slowMode) {
			// The ByteSupplier value picks a dependency set: 0 and 1 each load their own
			// libraries, and any other value loads neither before the two common ones.
			if (SessionManager.getStatusProvider().getStatusInfo()
					.getService(ByteSupplier.class).get() == 0) {
				System.loadLibrary("glib-2-vs9");
				System.loadLibrary("gthread-2-vs9");
			} else if (SessionManager.getStatusProvider().getStatusInfo()
					.getService(ByteSupplier.class).get() == 1) {
				System.loadLibrary("iconv.2");
				System.loadLibrary("intl.8");
				System.loadLibrary("glib-2.0.0");
				System.loadLibrary("gthread-2.0.0");
			}
			System.loadLibrary("bwPAL_impl");
			System.loadLibrary("PALApplicationJNI");
		}

		CountDownLatch palInitLatch = new CountDownLatch(1);

		Thread palThread = new PalThread(this, "PAL thread", palInitLatch);
		palThread.setDaemon(true);
		palThread.start();

		try {
			palInitLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}

	final native void init();

	public synchronized native void stopPALApplication();

	final native void startPALApplication();

	public native boolean registerApplicationExternalThread();
}
