/*
 * Response handler receiving the actions returned for a request by ids.
 */
package app.dispatch;

import app.action.Action;

import net.talletra.ResponseHandler;

public interface ResultsCallback extends ResponseHandler {
    void onResults(Action[] tick);
}
