package app.device3;

/**
 * The key under which a device holds the factory that serves its file tasks.
 */
public interface FileServer {
}
