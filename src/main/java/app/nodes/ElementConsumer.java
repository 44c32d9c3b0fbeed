package app.nodes;

/**
 * Handles objects coming out of a to load queue
 */
public interface ElementConsumer {
    /**
     * Reports that an object is ready for use.
     *
     * @param item the object that can be used
     */
    void accept(Object item);
}
