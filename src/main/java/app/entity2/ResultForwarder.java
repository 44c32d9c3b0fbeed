/*
 * Passes fetch results from a ForwardingListener's element on to the original callback. Each
 * successful path is extended with the owning entry's name, and errors pass through unchanged.
 */
package app.entity2;

import app.access.FilePath;
import errors.ElementException;
import fetch.ResultListener;

final class ResultForwarder implements ResultListener {
    private final ResultListener callback;
    final ForwardingListener parent;

    ResultForwarder(ForwardingListener parent, ResultListener callback) {
        this.parent = parent;
        this.callback = callback;
    }

    @Override
    public final void onError(ElementException e) {
        this.callback.onError(e);
    }

    @Override
    public final void onSuccess(FilePath path) {
        FilePath newPath = new FilePath(path, this.parent.owner.getName());
        this.callback.onSuccess(newPath);
    }

}
