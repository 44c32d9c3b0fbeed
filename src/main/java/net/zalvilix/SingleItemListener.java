/*
 * Callback for a reply carrying a single PairRelation, delivered through onSingleItem.
 */
package net.zalvilix;

import app.change.PairRelation;
import net.talletra.ResponseHandler;

public interface SingleItemListener extends ResponseHandler {
    void onSingleItem(PairRelation item);
}
