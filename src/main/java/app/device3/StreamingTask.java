package app.device3;

/**
 * Marks a device node as something that content can be streamed from.
 */
public interface StreamingTask {
}
