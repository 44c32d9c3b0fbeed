/*
 * Picks the child keys of one given element, filtered by type bytes, as lock targets, and decides
 * which lookup errors the walk may tolerate. findTargets yields children only for the element
 * owned by the configured key and returns an empty list for any other element. A child that is
 * missing or deleted is recorded in collected instead of failing the walk, unless its key matches
 * codeSetC.
 */
package app.policy;

import app.access.CodeSets;
import app.access.ElementKey;

import app.entity.Element;

import app.entity2.BaseEntry;

import app.lock.rule.TargetFinder;

import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ChildSelector extends TargetFinder {
    /**
     * Type bytes taken from codeSetF, filled once by the static block before any constructor runs,
     * so the constructor's assertion can reject requested types that are reserved.
     */
    static Set<Byte> reserved;
    private final ElementKey node;
    private final byte[] types;
    private final boolean lenient;
    private final ArrayList<ElementKey> collected;

    public ChildSelector(final ElementKey node, final byte... types) {
        assert node != null;
        for (final byte b : types) {
            assert !ChildSelector.reserved.contains(b);
        }
        this.node = node;
        this.types = types;
        this.lenient = false;
        this.collected = new ArrayList<ElementKey>();
    }

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) {
        // The BaseEntry cast happens only on the matching branch, so the element owned by the
        // configured node must be a BaseEntry or a ClassCastException follows.
        return element.getOwner().equals(this.node) ? ((BaseEntry)element).getSlots().childListByKeys(this.types) : new ArrayList<ElementKey>();
    }

    @Override
    public final void handleError(final ElementException ex) throws ElementException {
        // Deleted and never-existing children end the handling here without an exception, whether
        // or not they are recorded; every other error reaches the throw below unless the
        // connection case returns first.
        if (ex instanceof ElementNeverExistedException || ex instanceof ElementDeletedException) {
            if (!ex.getCacheKey().matchesAnyType(CodeSets.codeSetC)) {
                this.collected.add(ex.getCacheKey());
            }
            return;
        }
        if (ex instanceof ConnectionError && this.lenient) {
            return;
        }
        throw ex;
    }

    static {
        ChildSelector.reserved = new HashSet<Byte>();
        byte[] codeSetF;
        for (int length = (codeSetF = CodeSets.codeSetF).length, i = 0; i < length; ++i) {
            ChildSelector.reserved.add(codeSetF[i]);
        }
    }
}
