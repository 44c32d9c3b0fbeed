/*
 * Response handler receiving the actions returned for one node request.
 */
package app.dispatch;

import app.action.Action;

import net.talletra.ResponseHandler;

public interface NodeResultsCallback extends ResponseHandler {
    void onNodeResults(Action[] result);
}
