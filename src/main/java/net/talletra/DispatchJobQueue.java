/*
 * Holds jobs awaiting replies, keyed by a 16-bit sequence number that add assigns and find looks
 * up from a packet header. All access is synchronized on the queue, and insertion order is kept,
 * so the first entry is the oldest job still pending.
 */
package net.talletra;

import rpc.errors.DeadlineException;
import transport.PacketHeader;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DispatchJobQueue
{
  private short nextSequence = 0;

  final Map<Short, RequestJob> pending = new LinkedHashMap(257);

  public final synchronized void add(RequestJob paramDispatchJob) throws DeadlineException {
    // Capping at 60000 leaves free values among the 65536 a short can hold, so the loop that skips
    // pending numbers always ends.
    if (this.pending.size() > 60000) {
      throw new DeadlineException("Too many pending requests: " + this.pending.size());
    }

    while (this.pending.containsKey(this.nextSequence)) this.nextSequence = ((short)(this.nextSequence + 1));
    paramDispatchJob.sequence = this.nextSequence;

    this.pending.put(this.nextSequence, paramDispatchJob);
    // The cast wraps 32767 to -32768; numbers still pending after a wrap are skipped by the loop
    // before assignment.
    this.nextSequence = ((short)(this.nextSequence + 1));
  }

  /**
   * Returns a copy, so callers can walk the jobs without holding the lock.
   */
  public final synchronized RequestJob[] snapshot() {
    return this.pending.values().toArray(new RequestJob[0]);
  }

  /**
   * An unknown sequence throws. The job is removed only when remove is true.
   */
  public final synchronized RequestJob find(PacketHeader packetHeader, boolean remove) {
    short s = packetHeader.getSequence();


    RequestJob localDispatchJob;
    if ((localDispatchJob = this.pending.get(s)) == null) {
      throw new RuntimeException("1695 Invalid sequence number " + packetHeader + ", first on queue: " + peekFirst());
    }

    if (remove)
      this.pending.remove(Short.valueOf(s));
    return localDispatchJob;
  }

  @Override
  public final String toString() {
    return "DispatchJobQueue[size=" + this.pending.size() + "]";
  }

  private synchronized RequestJob peekFirst() {
    return this.pending.isEmpty() ? null : this.pending.values().iterator().next();
  }
}
