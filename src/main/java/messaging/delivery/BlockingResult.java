package messaging.delivery;

import app.entity.Element;
import app.queue.MetaExecutor;

import events2.ElementListenerAdapter;

import errors.ElementException;

/**
 * Listener used to block until a result was obtained, then later offer it through a get method.
 */
public class BlockingResult extends ElementListenerAdapter {

   private Element result;
   private ElementException failure;
   private boolean async;

   /**
    * Creates listener, which ignores updates if async is set.
    */
   public BlockingResult(boolean async) {
      this.async = async;
   }

   @Override
   public final void elementUpdated(Element element) {
      // With async set, updates are dropped, and only a final arrival or a failure wakes the
      // waiter.
      if (!async) {
         elementArrived(element);
      }
   }

   @Override
   public final synchronized void elementArrived(Element element) {
      this.result = element;
      notifyAll();
   }

   @Override
   public final synchronized void errorOccurred(ElementException failure) {
      this.failure = failure;
      notifyAll();
   }

   /**
    * Blocking call to retrieve the result. Only returns after valid data or failure was obtained.
    *
    * @return  Received element.
    *
    * @throws  ElementException  If load failed.
   */
   public final synchronized Element awaitResult() throws ElementException, InterruptedException {
      // Waiting is not allowed on an executor thread.
      assert !MetaExecutor.isExecutorThread();

      while (result == null && failure == null) {
         // The timeout only bounds each single wait. The loop continues until a result or failure
         // is set, so the call can still block indefinitely.
         wait(10000);
      }
      // A result takes precedence if both a result and a failure were set.
      if (result == null) {
         throw failure;
      }
      assert result != null;
      return result;
   }
}
