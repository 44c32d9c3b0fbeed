/*
 * Counts bytes and messages in each direction and feeds each event into a RateWindow. The
 * constructor registers the instance with PacketReader and ChannelConnector, so reads arrive
 * through onRead and writes through onWritten. toString reports the current rates, the totals and
 * a combined message count.
 */
package net.solvavia;

import app.codec2.Formats;
import flags.Flags;
import net.talletra.ByteCountListener;
import net.talletra.ChannelConnector;
import sys.Time;
import transport.PacketReader;

/** Records traffic statistics. */
public final class TrafficCounter implements ByteCountListener {
  private long totalOut = 0;
  private long totalIn = 0;
  private int outMessages;
  private int inMessages;
  private long startTime = Time.nanoTime();
  /**
   * currentRate stops at whichever comes first, the slot count or 3000 ms. So with 50 slots under
   * debug tracing, many small transfers can make the window cover less than 3000 ms.
   */
  private RateWindow inRate = new RateWindow(Flags.debugTrace?50:800);
  private RateWindow outRate = new RateWindow(Flags.debugTrace?50:300);
  
  public TrafficCounter() {
    PacketReader.setStats(this);
    ChannelConnector.setListener(this);
  }
  
  @Override
  public final void onRead(int count) {
    recordReceived(count);
  }
  
  @Override
  public final void onWritten(int count) {
    recordSent(count);
  }
  
  /**
   * Totals and the rate window change together under this counter's lock. The RateWindow also
   * takes its own lock inside record.
   */
  private synchronized void recordSent(int count) {
    outMessages++;
    totalOut += count;
    outRate.record(count);
  }

  private synchronized void recordReceived(int count) {
    inMessages++;
    totalIn += count;
    inRate.record(count);
  }

  @Override
  public final synchronized String toString() {
    String description = "";
    description += "Cur out: "+Formats.formatRate(outRate.currentRate())+"\t";
    description += "Cur in: "+Formats.formatRate(inRate.currentRate())+"\t";
    description += "Tot out: "+Formats.formatBytes(totalOut)+"\t";
    description += "Tot in: "+Formats.formatBytes(totalIn)+"\t";
    // Each callback counts as one message however many bytes it carried, and both directions are
    // summed.
    description += "Msgs: "+(inMessages+outMessages);
    return description;
  }

}
