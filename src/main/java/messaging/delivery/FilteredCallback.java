package messaging.delivery;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.login.ResponseHandler;
import app.metadata.PasswordVerifier;

import events2.ElementListener;

import errors.ConnectionError;
import errors.ElementException;
import errors.InvalidPasswordException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener which forwards a single arrival or failure to the wrapped callback,
 * and lets the optional filter deliver the content of elements.
 */
public class FilteredCallback implements ElementListener, Delivery {

   private final static Logger log = LoggerFactory.getLogger(FilteredCallback.class);

   protected final Delivery filter;
   /**
    * Set by the first arrival or failure. Later ones are only logged, so the wrapped callback
    * hears at most once.
    */
   private boolean delivered;
   private ConnectionError failure;
   private final ElementListener callback;

   public FilteredCallback(Delivery filter, ElementListener callback) {
      // The wrapped callback must not itself be a FilteredCallback. This is checked only with
      // assertions enabled.
      assert !(callback instanceof FilteredCallback);
      this.filter = filter;
      this.callback = callback;
      this.delivered = false;
   }

   /**
    * Delivers the content of the given element if the filter accepts it.
    *
    * @param   element   Value to deliver.
    *
    * @return  True if the element was readable or is complete.
    */
   public boolean deliverIfAccepted(Element element) {
      // A readable element counts as done without touching the filter.
      boolean done = true;

      if (!element.isReadable()) {
         if (filter != null && filter.accepts(element.getElementKey())) {

            try {
               filter.deliver(element);

               assert element.isComplete() : filter + ", " + element + ", isReadable: " + element.isComplete();

            } catch (ConnectionError fnye) {
               //Kept to be reported instead of a later error.
               this.failure = fnye;
               // After a failed delivery, only completeness decides whether the element is done.
               done = element.isComplete();
            }
         } else {
            done = element.isComplete();
         }
      }
      return done;
   }

   @Override
   public void elementArrived(Element element) {
      if (delivered) {
         log.warn("Double arrival: " + filter + ", " + callback, new Exception());

      } else {
         delivered = true;

         //Forward data to caller's callback.
         callback.elementArrived(element);
      }
   }

   @Override
   public void errorOccurred(ElementException exception) {
      if (delivered) {
         log.warn("Double problem arrival: " + exception + ", " + filter + ", " + callback,
               new Exception(exception));

      } else {
         delivered = true;
         // A delivery failure recorded earlier is reported in place of the given exception.
         callback.errorOccurred(failure != null ? failure : exception);
      }
   }

   @Override
   public void elementUpdated(Element element) {
      callback.elementUpdated(element);
   }

   /**
    * This callback is always ready and never pending, and reset does nothing.
    */
   public boolean isPending() {
      return false;
   }

   public boolean isReady() {
      return true;
   }

   public void reset() {
   }

   /**
    * Retrieves the decryption handle of the filter.
    *
    * @param  id  Id requested.
    *
    * @return  Handle of the filter.
    *
    * @throws  InvalidPasswordException  If the filter offers no handle.
    */
   public final PasswordVerifier getHandle(KeyPair id) throws InvalidPasswordException {
      final PasswordVerifier result;

      // Only a filter that is a ResponseHandler has a handle. Any other filter, including null,
      // gets InvalidPasswordException.
      if (filter instanceof ResponseHandler) {
         result = ((ResponseHandler)filter).getState();

      } else {
         throw new InvalidPasswordException(id);

      }
      return result;
   }

   @Override
   public final boolean accepts(ElementKey id) {
      // Unlike deliverIfAccepted, these call the filter directly and require it to be non-null.
      return filter.accepts(id);
   }

   @Override
   public final void deliver(Element element) throws ConnectionError {
      filter.deliver(element);
   }
}
