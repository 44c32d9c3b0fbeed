/*
 * Thrown by MetaRequest once it is COMPLETED, carrying its result and error;
 * MetaManager.processRequest delivers the meta if present, otherwise reports the error to the
 * callback.
 */
package app.meta.impl;

import app.entity.Element;

import errors.ElementException;

/**
 * Exception dedicated to errors specific to Element Request
 *
 */
public final class RequestException extends Exception {

    private Element meta;
    private ElementException error;

    public RequestException( final Element meta, final ElementException error) {
        this.meta = meta;
        this.error = error;
    }

    public final Element getMeta() {
        return meta;
    }

    public final ElementException getError() {
        return error;
    }

}
