/*
 * Callback for a reply carrying one LinkedRecord, delivered through onValue.
 */
package net.zalvilix;

import app.access.LinkedRecord;
import net.talletra.ResponseHandler;

public interface ValueListener extends ResponseHandler {
    void onValue(LinkedRecord result);
}
