package app.layout;

import app.serial.reader.BaseMessage;
import group.GroupDetails;

/**
 * Where SettingsManager keeps the settings it receives and the settings parts it saves.
 */
public interface SettingsStore {

  void setState(GroupDetails details);

  /** The group details last stored with setState. */
  GroupDetails getSettings();

  void addChild(String name, BaseMessage child);
}
