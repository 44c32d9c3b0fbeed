/*
 * Contract for an identifiable object that returns root and parent signatures, either of which may
 * fail, and tracks which node keys it grants access to.
 */
package app.entity2;

import app.access.ElementKey;
import errors.ConnectionError;
import app.fault.FacadeException;
import app.lock.request.Signature2;

import group.Identifiable;

public interface NodeAccessor extends Identifiable {
    Signature2 getRootNode() throws ConnectionError, FacadeException;

    Signature2 getParentNode() throws ConnectionError, FacadeException;

    boolean hasAccess(ElementKey nodeKey);

    @Deprecated
    void addNode(ElementKey nodeKey);

    boolean removeNode(ElementKey nodeKey);
}
