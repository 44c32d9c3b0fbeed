/*
 * Receives GroupDetails messages, stores each one in the settings store and forwards it to weakly
 * held MessageHandler listeners. On save it attaches the privacy and dialog settings to the store
 * and then adds the store to the cache.
 */
package app.layout;

import app.access.FileName;

import app.profile.SyncWorkspace;

import app.recent.RecentDownloadsTask;

import client.session.MessageHandler;

import group.GroupDetails;

import registry.CompanyCache;

import storage.DataDirectory;

import sys.WeakListenerSet;

public final class SettingsManager implements MessageHandler {


  /*
  * Обратный вызов
   */
  @Override
  public final void onMessage(GroupDetails details) {
    // The store is updated before listeners are notified, so a listener that reads the store sees
    // the new details.
    store.setState(details);
    listeners.dispatch(new SettingsNotifier(this, details));
  }


  /*
  * Инициализация
   */
  public SettingsManager(DataDirectory directory, CompanyCache cache, SyncWorkspace store) {
    this.saver = cache;
    this.store = store;
    this.factory = directory;
    // The account is read once here, so reassigning the public store field later does not change
    // it.
    this.context = store.getAccount();
    this.listeners = new WeakListenerSet<>();
  }

  /*
  * Свойства
   */
  public WeakListenerSet<MessageHandler> listeners;

  public RecentDownloadsTask recentDownloads;

  public SettingsStore store;

  private CompanyCache saver;
  private FileName context;

  private DataDirectory factory;
  private PanelLayout dialogSettings;
  private ToggleSettings privacySettings;

  public synchronized final void save() {
    if (privacySettings != null) store.addChild("privacySettings", privacySettings);
    if (dialogSettings != null) store.addChild("dialogSettings", dialogSettings);
    // The cast requires store to be a SyncWorkspace, which holds for the constructor's argument
    // and must still hold if the public field is reassigned.
    if (saver != null) saver.add((SyncWorkspace) store);
  }

}
