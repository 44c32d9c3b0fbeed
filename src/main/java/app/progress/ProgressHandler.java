package app.progress;

/**
 * Handles a progress tick.
 */
public interface ProgressHandler {

    void onTick();
}
