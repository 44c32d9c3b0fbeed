package client.session;

import group.GroupDetails;

/**
 * Receives the group details that arrive from the server.
 */
public interface MessageHandler {

    void onMessage(GroupDetails details);
}
