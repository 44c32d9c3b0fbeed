/*
 * Response handler that receives the two key arrays of a KeyListEntry.
 */
package recents;

import app.access.ElementKey;
import net.talletra.ResponseHandler;

public interface RecentsKeysListener extends ResponseHandler {

    void onKeys(ElementKey[] uncrawded, ElementKey[] crawled);

}
