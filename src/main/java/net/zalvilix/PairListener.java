/*
 * Callback for a reply carrying two ElementKey values, recommenderKey then targetKey.
 */
package net.zalvilix;

import app.access.ElementKey;
import net.talletra.ResponseHandler;

public interface PairListener extends ResponseHandler {
    void onPair(ElementKey recommenderKey, ElementKey targetKey);
}
