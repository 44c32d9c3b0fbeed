/*
 * Holds mutable public counters for one transfer: bytes received, start time, a finished flag and
 * measurement timing, with the creation time fixed in reference.
 */
package download;

import sys.Time;

public final class TransferStats {
	
	public TransferStats(long startTime) {
		// The incoming byte count starts at one here, while the no-argument form starts at zero.
		this(1, startTime);
	}
	
	public TransferStats(long startOffset, long startTime)
	{
		incomingBytes = startOffset;
		this.startTime = startTime;
		this.reference = Time.millis();
		this.measurementInterval = 400;
		this.lastMeasure = 0;
		finished = false;
	}
	
	public TransferStats() {
		this(0, 0);
	}

	public long incomingBytes;
	
	public long startTime;
	
	public boolean finished;
	
	// Creation time of these statistics
	public final long reference;

	public long measurementInterval;

	public long lastMeasure;
	/** Folders and files counted by a size walk. */
	public long counter;
	public long bytesDone;
    
}
