package app.session;

/**
 * The scope a session runs in; an offline scope keeps items from asking the servers.
 */
public interface SessionScope {
    boolean isOffline();
}
