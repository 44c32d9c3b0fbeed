/*
 * Declares get and set access to a group state, plus adding a child message under a parent path.
 */
package app.layout;

import group.GroupDetails;
import app.serial.reader.BaseMessage;

public abstract interface StateHolder {
  public abstract GroupDetails getState();

  public abstract void setState(GroupDetails paramState);

  void addChild(String parentPath, BaseMessage child);
}
