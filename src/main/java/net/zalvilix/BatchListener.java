/*
 * Callback for a reply holding an array of PendingList together with one GroupDetails.
 */
package net.zalvilix;

import app.change.PendingList;
import group.GroupDetails;
import net.talletra.ResponseHandler;

public interface BatchListener extends ResponseHandler {
    void onArray(PendingList[] docs, GroupDetails streamDiff);
}
