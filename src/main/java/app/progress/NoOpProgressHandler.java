package app.progress;

/**
 * A handler that doesn't do anything.
 */
public final class NoOpProgressHandler implements ProgressHandler {

    /**
     * Ignore the tick.
     */
    public final void onTick() {
    }

}
