package app.meta.impl;

/**
 * The state of a meta request
 *
 */
public enum RequestState {
    /**
     * States only move forward: CREATED, SENT_TO_SERVER, then DECRYPTING or straight to COMPLETED.
     */
    CREATED, SENT_TO_SERVER, DECRYPTING, COMPLETED;
}
