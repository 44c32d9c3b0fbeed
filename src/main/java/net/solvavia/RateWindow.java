/*
 * Ring buffer of slots, each holding a byte count and a duration in milliseconds, used to compute
 * a moving rate. record fills one slot per call, and advanceTo first inserts zero-byte 2000 ms
 * slots for any longer gap. currentRate walks back from the newest slot until 3000 ms or every
 * slot is covered. Both public methods are synchronized, so all of the shared state changes under
 * one lock.
 */
package net.solvavia;

import sys.Time;

/** Sliding window for building moving averages. */
public class RateWindow {
  private final long[] byteCounts;
  private final int[] durations;
  private int head;
  private long lastTime;
  private int windowMillis = 3_000;
  
  
  public RateWindow(int size) {
    byteCounts = new long[size];
    durations = new int[size];
    
    // Slots start as zero bytes over the full 3000 ms, so a fresh window reports 0 rather than
    // averaging over no time.
    for (int index = 0; index < durations.length; index++) {
      byteCounts[index] = 0;
      durations[index] = windowMillis;
    }
    
    head = 0;
    lastTime = Time.millis();
  }
  
  /** @param count Number of bytes transmitted in this time slot */ 
  public final synchronized void record(long count) {
    long now = Time.millis();
    advanceTo(now);
    // length is the time since the end of the last slot. After advanceTo it is at most 2000, which
    // the assert checks when assertions are enabled.
    long length = now - lastTime;
    assert length <= 2_000 : length;
    addSample(count, length);
  }
  
  private void addSample(long count, long length) {
    byteCounts[head] = count;
    durations[head] = (int) length;
    head++;
    if (head == byteCounts.length) head = 0;
    // Advancing lastTime by the slot length keeps the slot boundaries contiguous, so no time is
    // counted twice or lost.
    lastTime += length;
  }

  private void advanceTo(long time) {
    // Example: with lastTime 0 and time 5500, this adds zero slots ending at 2000 and 4000. record
    // then adds a 1500 ms slot.
    while (lastTime + 2_000 < time) {
      addSample(0, 2_000);
    }
  }
  
  /** Compute current rate. */
  public final synchronized int currentRate() {
    advanceTo(Time.millis());
    long numBytes = 0;
    long timeSpanMillis = 0;
    int index = head;
    int count = 0;
    
    // Example: newest slots 1000 bytes over 1000 ms, 500 over 1500 and 0 over 2000 stop after the
    // third slot (4500 ms ≥ 3000). The rate is 1000·1500/4500 = 333 bytes per second.
    while (count < byteCounts.length && timeSpanMillis < windowMillis) {
      // grab recent time slots
      if (--index == -1) index = byteCounts.length - 1;
      numBytes += byteCounts[index];
      long length = durations[index];
      timeSpanMillis += length;
      count++;
    }
    
    // The divisor is the span actually covered, which may exceed 3000 ms. It is zero only if every
    // visited slot had zero duration.
    return timeSpanMillis > 0 ? (int) (1_000*numBytes / timeSpanMillis) : 0;
  }
}
