/*
 * Callback for a reply carrying one Quota, delivered through elementUpdated.
 */
package net.zalvilix;

import net.talletra.ResponseHandler;
import quota.Quota;

public interface EventListener extends ResponseHandler {
    void elementUpdated(Quota newNumeric);
}
