/*
 * Lets a thread block until the activation it registered for reports back: onUpdate and onReady
 * set a ready flag and wake waiters, while onPending is ignored. The flag is never cleared, so
 * once signalled every later await returns at once.
 */
package app.clearance;

import lombok.SneakyThrows;
import app.entity2.FileNode;
import protocol.GeneralException;
import sys.Time;

public final class BlockingClearanceListener implements ClearanceListener {

  private volatile boolean ready;

  public BlockingClearanceListener()
  {this.ready = false;}


  @Override
  public final void onUpdate(FileNode caption, boolean success)
  {signal();}


  /** Blocks until signalled; a timeout of 0 waits without limit. */
  @SneakyThrows
  public final void await(int timeout) throws GeneralException
    {synchronized(this)
      {if (timeout == 0)
          {while (!ready) wait();}
        else 
          {int cmp = 0;
           // Waits in steps while tracking elapsed time. For a timeout of 100, a wake after 40 ms
           // leaves cmp at 40 and the next wait asks for 70 ms, the extra 10 ms giving slack; a
           // spurious wake just loops.
           long old = Time.millis();
           while (timeout > cmp && !ready)
             {wait(timeout-cmp+10);
              long next = Time.millis();
              cmp += next-old;
              old = next;}}}
      // Read outside the lock; ready is volatile, so the last signal is seen.
      if (!ready) 
        throw new GeneralException("Waited for more than "+timeout+"ms");}

  @Override
  public final void onReady(final FileNode entry) {signal();}

  @Override
  public final void onPending(final FileNode entry, final boolean hasClearanceError) {}

  private final synchronized void signal() 
     {ready = true;
      notifyAll();}}
