package messaging.delivery;

import app.access.KeyPair;
import app.entity.Element;

import events2.ElementListenerAdapter;

import errors.ElementException;
import errors.ElementNotYetArrivedException;

/**
 * A listener which offers the result through a get method.
 */
public class FutureResult extends ElementListenerAdapter {

   private Element result;
   private ElementException failure;
   private KeyPair key;

   public FutureResult(final KeyPair key) {
      this.key = key;
   }

   /**
    * An update replaces any earlier result, so the latest arrival is the one returned.
    */
   @Override
   public final void elementUpdated(Element element) {
      //An update is handled like an arrival.
      elementArrived(element);
   }

   @Override
   public final void elementArrived(Element element) {
      // Only an element whose key matches the element part of the pair is expected. This is
      // checked only with assertions enabled.
      assert element.getElementKey().equals(key.getElement()) : element + ", " + key;
      this.result = element;
   }

   @Override
   public final void errorOccurred(ElementException failure) {
      this.failure = failure;
   }

   /**
    * Returns the result, or throws the failure if no result arrived.
    */
   public final Element getResult() throws ElementException {
      // A result wins over a recorded failure. With neither set, a not-yet-arrived exception for
      // the key is thrown.
      if (result == null) {
         throw rethrow(failure != null ? failure : new ElementNotYetArrivedException(key));
      }
      return result;
   }

   /**
    * Declared to return an exception so callers can write throw rethrow(...). It never returns,
    * and the unchecked cast lets checked exceptions pass undeclared.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
