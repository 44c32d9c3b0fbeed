/*
 * Contract for elements that report their owner's key and a display name.
 */
package group;

import app.access.ElementKey;

/**
 * Identifiable element
 */
public interface Identifiable {
    ElementKey getOwner();

    String getDisplayName();
}
