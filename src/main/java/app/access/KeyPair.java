/*
 * Pairs an element key with the key that owns it. Elements whose type is in codeSetG own
 * themselves; otherwise the owner must be of a codeSetG type or the root or first key, which is
 * checked only with assertions enabled. Equality compares both keys, while the hash uses only the
 * element and the partition comes from the owner. The pair is written owner first, then element,
 * and read back through the same checking constructor.
 */
package app.access;

import java.io.Serializable;
import java.nio.ByteBuffer;
import app.common.PartitionKeyed;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPair implements Pairing, PartitionKeyed, Serializable {
    private static final boolean assertionsDisabled = !KeyPair.class.desiredAssertionStatus();
    private static final Logger log = LoggerFactory.getLogger(KeyPair.class);
    public static final KeyPair NIL = new KeyPair(ElementKey.ROOT_KEY, ElementKey.ROOT_KEY);
    public static final KeyPair BLANK = new KeyPair(ElementKey.FIRST_KEY, ElementKey.FIRST_KEY);
    public static final KeyPair VOID = new KeyPair(ElementKey.EMPTY_KEY, ElementKey.EMPTY_KEY);
    public static final KeyPair MIXED = new KeyPair(ElementKey.SHARED_KEY, ElementKey.OWNER_KEY);
    private final ElementKey element;
    private final ElementKey owner;

    /**
     * The argument order is owner, element, matching the serialized order.
     */
    public KeyPair(ElementKey owner, ElementKey element) {
        if (!assertionsDisabled && element == null) {
            throw new AssertionError("owner: " + owner + ", elem: " + element + " (should not be null)");
        } else {
            // an element of these types is its own owner
            if (element.matchesAnyType(CodeSets.codeSetG)) {
                if (!assertionsDisabled && owner != null && !owner.equals(element)) {
                    throw new AssertionError(owner + ", " + element);
                }

                // Overrides whatever owner was passed, including null.
                owner = element;
            } else if (!assertionsDisabled && owner == null) {
                throw new AssertionError(element);
            }

            // With assertions on, a non-codeSetG owner other than the root or first key fails,
            // except one specific key, which is only logged.
            if (!assertionsDisabled) {
                boolean ok = true;
                if (!owner.matchesAnyType(CodeSets.codeSetG) && !owner.equals(ElementKey.ROOT_KEY) && !owner.equals(ElementKey.FIRST_KEY)) {
                    if (owner.equals(ElementKey.parse("66,2850,7"))) {
                        log.warn("Encountered the damaged entry again", owner);
                    } else {
                        ok = false;
                    }
                }

                if (!ok) {
                    throw new AssertionError(owner + ", " + element);
                }
            }

            if (!assertionsDisabled && element == null) {
                throw new AssertionError();
            } else {
                this.element = element;
                this.owner = owner;
            }
        }
    }

    /**
     * Shortcut for a self-owned element, which must be of a codeSetG type.
     */
    public KeyPair(ElementKey element) {
        if (!assertionsDisabled && element == null) {
            throw new AssertionError("Can not create a KeyKey without and identity");
        } else if (!assertionsDisabled && !element.matchesAnyType(CodeSets.codeSetG)) {
            throw new AssertionError(element);
        } else {
            this.element = element;
            owner = element;
        }
    }

    public final ElementKey getElement() {
        return this.element;
    }

    public final ElementKey getOwner() {
        return this.owner;
    }

    /**
     * Reads owner then element, the order write uses, and re-runs the constructor checks.
     */
    public static KeyPair read(ByteBuffer buf) {
        return new KeyPair(ElementKey.read(buf), ElementKey.read(buf));
    }

    public final void write(ByteBuffer buf) {
        this.owner.write(buf);
        this.element.write(buf);
    }

    /**
     * Element only: pairs differing just in owner collide, and equals tells them apart.
     */
    public int hashCode() {
        return this.element.hashCode();
    }

    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof app.access.KeyPair) {
            app.access.KeyPair other = (app.access.KeyPair) o;
            result = other != null && this.element.equals(other.element) && this.owner.equals(other.owner);
        }

        return result;
    }

    public String toString() {
        return this.getPath();
    }

    public final byte getType() {
        return this.element.getTypeCode();
    }

    public final long getNumber() {
        return this.element.toSortKey();
    }

    public final String getPath() {
        return (new StringBuilder(String.valueOf(this.owner.formatKey()))).append("-").append(this.element.formatKey()).toString();
    }

    @Override
    public final short getPartitionKey() {
        return this.owner.getPartitionKey();
    }
}
