package collections;

import java.util.HashSet;

/**
 * A set of keys.
 */
public final class KeySet<K> extends HashSet<K> {
}
