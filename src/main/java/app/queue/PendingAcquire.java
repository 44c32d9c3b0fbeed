package app.queue;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementException;
import events2.ElementListener;
import app.entity.Element;
import app.entity.SessionContext;
import app.fault.FacadeBaseException;
import app.locks.LockEntry;
import store.cache.ElementCache;

import java.util.HashSet;

/**
 * Waits until the elements locked by a {@link Transaction} have been requested and answered,
 * then attaches the transaction to its {@link SessionContext}.
 */
class PendingAcquire implements ElementListener {
    
  /**
   * Keys that have not yet been answered. isDone is true once this set is empty.
   */
  private final HashSet<ElementKey> pendingKeys = new HashSet<ElementKey>();
    
  private final MetaExecutor listener;
    
  private boolean acquired;
    
  private final SessionContext context;
    
  private final Transaction session;

  private FacadeBaseException failure;

  public PendingAcquire(SessionContext sc, Transaction session) {
    this.listener = sc.getExecutor();
    this.acquired = false;
    this.session = session;
    this.context = sc;
  }
    
  /**
   * @param cache cache used to request the locked elements
   * @return true if called the first time, false otherwise
   */
  public final synchronized boolean tryAcquire(ElementCache cache) {
    boolean res;

    // Only the first call requests the elements. Every later call returns false and sends no
    // request.
    if (acquired) {
      res = false;
    }
    else {
      res = true;
      acquired = true;
      acquire(cache);
    }

    return res;
  }

  private synchronized void acquire(ElementCache cache) {
    try {
      LockEntry[] locks = session.getStore().getTargetIds();

      // All keys are added before any request is sent. This matters if the cache answers on this
      // thread: an early answer must not empty the set while other keys are still unrequested.
      // With no locks, isDone is true at once and the listener is never woken.
      for (LockEntry element : locks){
        pendingKeys.add(element.key);
      }

      if (session.getKey() == null) {
        // The failure is stored, not thrown. No key is requested, so the keys are dropped and
        // complete() reports it.
        throw new FacadeBaseException("no owner");
      }

      for (LockEntry element : locks){
        cache.requestMetaWithCallback(null, new KeyPair(session.getKey(), element.key), this);
      }
    } catch (FacadeBaseException e) {
      failure = e;
      pendingKeys.clear();
    }
  }

  @Override 
  public final synchronized void elementArrived(Element messageObj) {
    pendingKeys.remove(messageObj.getElementKey());

    if (isDone()){
      // The executor is woken only by the answer that empties the set.
      listener.wakeUp();
    }
  }

  @Override 
  public final void elementUpdated(Element messageObj){
    // ignore
  }

  @Override 
  public final synchronized void errorOccurred(ElementException e) {
    // Only the latest error is kept. An error still counts as an answer for its key.
    failure = new FacadeBaseException(e);
    pendingKeys.remove(e.getCacheKey());

    if (isDone()){
      listener.wakeUp();
    }
  }
    
  /**
   * @return true when no requested key is pending any more
   */
  public final synchronized boolean isDone() {
    return pendingKeys.isEmpty();
  }

  /**
   * Attach the transaction to the context.
   * @return the attached transaction
   * @throws FacadeBaseException thrown when a failure has previously occurred
   */
  protected final Transaction complete() throws FacadeBaseException {
    // Call this only after every key has been answered.
    assert isDone();

    if (failure != null) {
      throw failure;
    } else {
      // The transaction is attached only when no failure was recorded.
      session.attachSession(context); // register session
      return session;
    }
  }

  public final Transaction getSession(){
    return session;
  }
}
