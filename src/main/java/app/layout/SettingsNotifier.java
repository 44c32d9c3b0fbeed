/*
 * Carries one GroupDetails update and passes it to the onMessage of each listener given to accept;
 * every object given to accept must be a MessageHandler, or the cast throws ClassCastException.
 */
package app.layout;

import client.session.MessageHandler;

import group.GroupDetails;

import sys.Sink;

final class SettingsNotifier implements Sink {

  final SettingsManager owner;
  private final GroupDetails update;

  SettingsNotifier(SettingsManager owner, GroupDetails update) {
    this.owner = owner;
    this.update = update;
  }

  @Override
  public final void accept(Object obj) {
    ((MessageHandler) obj).onMessage(update);
  }

}
