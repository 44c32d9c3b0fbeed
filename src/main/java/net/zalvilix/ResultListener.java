/*
 * Callback for a reply carrying one Charge, delivered through elementUpdated.
 */
package net.zalvilix;

import billing.Charge;
import net.talletra.ResponseHandler;

public interface ResultListener extends ResponseHandler {
    void elementUpdated(Charge result);
}
