/*
 * Selects every key an element reports through getAllKeys as lock targets, takes no lock state of
 * its own, and rethrows every lookup error unchanged.
 */
package app.policy;

import app.entity.Element;

import app.access.ElementKey;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import errors.ElementException;

import java.util.Collection;

public final class ContentsSelector extends TargetFinder {
    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) {
        return element.getAllKeys();
    }

    @Override
    public final void handleError(final ElementException ex) throws ElementException {
        throw ex;
    }

    @Override
    public final LockState lockState(final Element element) {
        return LockState.NONE;
    }
}
