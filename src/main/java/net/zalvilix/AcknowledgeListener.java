/*
 * Callback for a reply that is a single boolean, delivered through setAcknowledged.
 */
package net.zalvilix;

import net.talletra.ResponseHandler;

public interface AcknowledgeListener extends ResponseHandler {
    void setAcknowledged(boolean result);
}
