/*
 * Paces uploads by sleeping before each block of 131072 bytes so that blocks leave at the
 * configured rate, re-reading the settings on every call. nextSendTime is the earliest time for
 * the next block; a caller ahead of it sleeps, and idle time earns at most 30 ms of catch-up
 * credit.
 */
package blobs;

import app.blob.UploadCallback;
import app.events.TaskObserver;
import lombok.SneakyThrows;
import settings.CacheSettings;
import sys.Time;

public final class Throttle
implements UploadCallback {

	private long nextSendTime = 0;
	private long lastPauseTime = 0;
	private long totalPauseTime = 0;
	private boolean paused = false;

	private final CacheSettings limiter;
	private final boolean unlimited;
	private int rate;
	private boolean throttling;
	
	public Throttle(CacheSettings limiter){
		this.limiter = limiter;
		this.unlimited = false;
		nextSendTime = Time.nanoTime();
		refreshRate();		
	}

	private void refreshRate() {
		if(unlimited){
			rate = limiter.getMaxCacheSize();
			throttling = limiter.isCacheEnabled();
		} else {
			rate = limiter.getMinBufferSize();
			throttling = limiter.isDiskCacheEnabled();
		}		
	}

	@Override
	@SneakyThrows
    public final void accept(TaskObserver observer)
    {
	    if(paused) synchronized( this)
	    {
	        while(paused){
	            wait(100);
	            observer.onComplete(); // throws if the task was aborted while paused
	        }   	            
	    }
	    refreshRate();
        if (throttling) {
        	// Nanoseconds per block: a rate of 131072 B/s gives 1,000,000,000 ns, one block per
        	// second; a rate of 0 throws.
        	final long delay = (128*1024L*1000L*1000L*1000L/rate) ; // we send a block of 128KB at the desired rate.
			final long now = Time.nanoTime();
			if(now < nextSendTime){
				lastPauseTime = now;
				// Rounds the wait to the nearest 10 ms: a 23 ms wait sleeps 20 ms and a 27 ms wait
				// sleeps 30 ms.
				long millisecs = ((nextSendTime-now)/1000000 + 5)/10 * 10;
		        Thread.sleep(millisecs);
		        totalPauseTime += (nextSendTime-now);
				nextSendTime += delay;
			}else{
				nextSendTime = Math.max(nextSendTime, now - 30*1000*1000)+delay;
			}
		} else {
		    Thread.yield();
		}
    }
	
	public final String toString(){
		return "Outthrottle at rate "+rate+" B/s, total pause time: "+(totalPauseTime/1000000)+", more capacity: "+ (Time.nanoTime() >  lastPauseTime + 5L*1000L*1000L*1000L);
	}
	
}
