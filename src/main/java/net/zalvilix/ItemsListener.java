/*
 * Callback for a reply carrying an array of PairRelation, delivered through onItems.
 */
package net.zalvilix;

import app.change.PairRelation;
import net.talletra.ResponseHandler;

public interface ItemsListener extends ResponseHandler {
    void onItems(PairRelation[] array);
}
