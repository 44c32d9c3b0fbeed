/*
 * Selects child keys of the element named by key, filtered by type bytes, and takes the mode lock
 * only on that element. key must be set before any call, because every method reads it. pickTarget
 * ignores its arguments and returns the owner of key.
 */
package app.policy;

import app.access.ElementKey;
import app.access.KeyPair;

import app.entity.Element;

import app.entity2.BaseEntry;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import errors.ElementException;

import app.access.CodeSets;

import java.util.ArrayList;
import java.util.Collection;

public final class ListSelector extends TargetFinder {
    public KeyPair key;
    LockState mode;
    private byte[] bytes;
    private ArrayList<ElementKey> pending;

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) {
        Collection<ElementKey> filter;
        if (element.getOwner().equals(this.key.getElement())) {
            filter = ((BaseEntry)element).getSlots().childListByKeys(this.bytes);
        }
        else {
            try {
                // pending is cleared in the finally block after it is read, so a later call on an
                // unrelated element returns null unless pending has been set again.
                filter = this.pending;
            }
            finally {
                this.pending = null;
            }
        }
        return filter;
    }

    @Override
    public final void handleError(final ElementException ex) throws ElementException {
        // Only a permanent error on a key matching codeSetH is swallowed; a transient error, or a
        // key outside that set, is rethrown.
        if (!ex.isPermanent() || !ex.getCacheKey().matchesAnyType(CodeSets.codeSetH)) {
            throw ex;
        }
    }

    @Override
    public final LockState lockState(final Element element) {
        return element.getOwner().equals(this.key.getElement()) ? this.mode : LockState.NONE;
    }

    @Override
    public final ElementKey pickTarget(final ElementKey elementKey, final ElementKey elementKey2) {
        return this.key.getOwner();
    }
}
