/*
 * Receives a reply made of one long and one string.
 */
package callbacks;

import net.talletra.ResponseHandler;

public interface LongStringCallback extends ResponseHandler {
    void accept(long longValue, String stringValue);
}
