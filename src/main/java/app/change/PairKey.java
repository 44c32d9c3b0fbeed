/*
 * An order-independent key for a pair of element keys. The constructor stores the key that
 * compareKeys ranks lower as first, so (a, b) and (b, a) produce equal keys with equal hash codes.
 * PairManager uses it to index relations, and PairRelation uses it for equality and hashing.
 */
package app.change;

import app.access.ElementKey;

/** Small utility: a composite key for a normalized pair of nodes. */
public final class PairKey  {

    private final ElementKey first;
    private final ElementKey second;

    public PairKey(PairRelation pend) {
        this(pend.getFirstNode(), pend.getSecondNode());
    }

    public PairKey(ElementKey ek1, ElementKey ek2) {
        if (ek1.compareKeys(ek2) <= 0) {
            first = ek1;
            second = ek2;
        }
        else {
            first = ek2;
            second = ek1;
        }
    }

    @Override
    public final int hashCode() {
        return first.hashCode() ^ second.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        PairKey key2 = (PairKey) obj;
        return first.equals(key2.first) && second.equals(key2.second);
    }


}
