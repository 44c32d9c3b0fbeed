package async;

/**
 * Listener for {@link Future2}
 */
public interface FutureListener<V, E extends Exception> {

    /**
     * Runs on the thread completing the future, or on the one adding the listener after
     * completion.
     */
    public void onFailure(E t);

    public void onSuccess(V result);

}
