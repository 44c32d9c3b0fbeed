package messaging.delivery;

import app.access.ElementKey;
import app.entity.Element;

import errors.ConnectionError;

/**
 * Source for the content of {@link app.entity.Element elements}.
 */
public interface Delivery {

   /**
    * Checks if this delivery can fill the element with the given key.
    *
    * @param   id   Key of the element.
    * @return  True if the delivery matches the key.
    */
   boolean accepts(ElementKey id);

   /**
    * Fills the given element with its content.
    *
    * @param  element  The element to fill.
    *
    * @throws  ConnectionError  If the element can't be filled.
    */
   void deliver(Element element) throws ConnectionError;
}
