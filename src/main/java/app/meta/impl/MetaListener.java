package app.meta.impl;

/**
 * A listener dedicated to listen to any incoming Metadata and its result (if has completed)
 */
public interface MetaListener {

    /**
     * Called once the request holds a result or an error, before it is stored.
     */
    public void onRequestSent( MetaRequest request);

    public void onRequestCompleted( MetaRequest request);
}
