/*
 * Counting lock in which shared acquirers enter at once and exclusive ones wait until the count is
 * zero. An interrupted wait still increments the count.
 */
package app.cache.persist;

public class SharedLock
{   private int holders;
    
    public final synchronized void acquire(boolean sharedMode)
    {   try
        {   if (!sharedMode) while (holders > 0) this.wait();
        }
        catch (InterruptedException e) 
        {   Thread.currentThread().interrupt(); 
        }
        holders++;
    }
    
    public final synchronized void release()
    {   holders--;
        assert holders >= 0;
        if (holders == 0) notifyAll();
    }
}
