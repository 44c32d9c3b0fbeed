/*
 * When enabled, release adds Integer.MAX_VALUE permits to the one-permit semaphore, so acquires
 * that follow no longer block.
 */
package net.talletra;

import java.util.concurrent.Semaphore;

final class BurstDiagnostics
{
	final Semaphore permits = new Semaphore(1);
	final boolean enabled;

	public BurstDiagnostics(final boolean enabled) {
		this.enabled = enabled;
	}
	
	public final void release() {
	    if (enabled) {
	    	permits.release(Integer.MAX_VALUE);
	    }
	}
}
