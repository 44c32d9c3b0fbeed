package sys;

/**
 * Receives items one at a time.
 */
public interface Sink<T>
{
    /**
     * Receives one item per call.
     */
    void accept(T e);
}
