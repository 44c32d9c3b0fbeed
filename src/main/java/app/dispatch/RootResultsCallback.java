/*
 * Response handler receiving the actions returned for a tick request.
 */
package app.dispatch;

import app.action.Action;

import net.talletra.ResponseHandler;

public interface RootResultsCallback extends ResponseHandler {
    void onRootResults(Action[] results);
}
