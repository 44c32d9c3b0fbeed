package app.entity;

import app.access.ElementKey;
import app.meta.api.MetaProvider;
import errors.ElementException;
import events2.ElementListener;

/**
 * Receives the elements that a session requested for the links of one element: each one that
 * arrives is published to the session's event sink.
 */
final class LinkRequestCallback implements ElementListener {

  private final UserSession session;
  private final MetaProvider provider;
  private final ElementKey key;

  LinkRequestCallback(UserSession session, MetaProvider provider, ElementKey key) {
    this.session = session;
    this.provider = provider;
    this.key = key;
  }

  @Override
  public void elementUpdated(Element item) {
    session.getDispatchHandler().dispatchAsync(item.createEvent());
  }

  @Override
  public void errorOccurred(ElementException e) {
    UserSession.LOG.warn("Could not load a link of " + key + " from " + provider, e);
  }

  @Override
  public void elementArrived(Element item) {
    UserSession.LOG.info("Link of " + key + " was removed: " + item);
  }
}
