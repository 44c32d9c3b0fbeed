package app.access;

import app.codec2.ValueUtils;

/**
 * An identifier compared by its primary key and its secondary part.
 */
public abstract class Identifier {

    protected byte kind;

    protected Identifier(final byte kind) {
        this.kind = kind;
    }

    protected Identifier() {
    }

    @Override
    public int hashCode() {
        return getPrimary().hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only when the primary keys match and ValueUtils.areEqual accepts the secondary
        // parts. hashCode() uses the primary key alone.
        if (!(o instanceof Identifier)) {
            return false;
        }
        final Identifier id = (Identifier) o;
        return id.getPrimary().equals(getPrimary()) && ValueUtils.areEqual(id.getSecondary(), getSecondary());
    }

    public abstract ElementKey getPrimary();

    public abstract Pairing getSecondary();
}
