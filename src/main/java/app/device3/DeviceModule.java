/*
 * Wires the device layer to a user session. The private constructor builds the item store, the
 * renewal service and the discovery controller, and the public one attaches them to the session
 * store. The model must be set before renewal is scheduled, since CertRenewTask needs it in
 * getDevicesNode.
 */
package app.device3;

import account.SessionFactory;
import keystore.DeviceItemStore;
import session3.UserSession;

public final class DeviceModule {
  public ScheduledDiscoveryManager controller;
  private Boolean enabled;
  private DeviceItemStore idCache;
  private RoofService renewer;

  public DeviceModule(UserSession session, ClientFactory clientFactory) {
    this(clientFactory);
    session.getStore().getConnection().register(new SessionFactory(session.getStore()));
    this.idCache.setKeyProvider(session.getStore());
    this.renewer.setModel(session.getStore());
    this.renewer.scheduleRenewal(60000L);
    session.getStore().getRoot().getListeners().add(this.controller);
    this.controller.scheduleRefresh();
  }

  private DeviceModule(ClientFactory factory) {
    this.enabled = Boolean.valueOf(true);
    this.idCache = new DeviceItemStore();
    this.renewer = new RoofService();
    this.controller = new ScheduledDiscoveryManager(this.renewer, this.idCache, factory);
  }
}
