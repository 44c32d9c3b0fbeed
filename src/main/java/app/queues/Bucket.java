package app.queues;

import java.util.ArrayList;

/**
 * One bucket of a rotating cache: the entries added since it was last emptied.
 */
public final class Bucket<V> extends ArrayList<V> {
}
