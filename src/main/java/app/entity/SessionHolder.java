package app.entity;

import clearance2.GroupRoom;

/**
 * Holds the group room of the logged-in user for the services that outlive a single request.
 */
public final class SessionHolder {

  private final GroupRoom room;

  public SessionHolder(GroupRoom room) {
    this.room = room;
  }

  public GroupRoom getActiveSession() {
    return room;
  }
}
