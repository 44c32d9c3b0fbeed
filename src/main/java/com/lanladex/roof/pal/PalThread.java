/*
 * Runs the native application on its own thread: init first, then the latch is released so the
 * waiting constructor can return, then startPALApplication blocks here until it ends.
 */
package com.lanladex.roof.pal;

import java.util.concurrent.CountDownLatch;

final class PalThread extends Thread {
	
  final PALApplicationJNI application;
  
  private final CountDownLatch startLatch;

  PalThread(PALApplicationJNI joApplicationJNI, String name,
		CountDownLatch startLatch) {
    super(name);
    application = joApplicationJNI;
    this.startLatch = startLatch;
  }

  public final void run() {
    application.init();
    startLatch.countDown();
    application.startPALApplication();
    System.out.println("PAL thread completed running");
  }
  
}
