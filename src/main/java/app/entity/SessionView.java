package app.entity;

import app.access.ElementKey;
import app.access.Link;
import app.clearance.ActivatorRegistry;
import app.meta.api.KeyResolver;
import app.meta.api.MetaProvider;
import clearance2.GroupRoom;
import events2.EventSink;
import pool.TaskExecutor;
import sharing.ClearanceManager;

import java.util.List;

/**
 * What an element sees of the session it lives in: its providers, keys and services.
 */
public interface SessionView {

  ElementKey getRootKey();

  TaskExecutor getTaskExecutor();

  MetaProvider getMetaProvider();

  GroupRoom getRoom();

  KeyResolver getKeyResolver();

  ClearanceManager getClearanceManager();

  /** Tells the session that the links of id changed for the given keys. */
  void notifyChanged(ElementKey id, List<ElementKey> keys, Link[] affected);

  ActivatorRegistry getActivatorRegistry();

  EventSink getEventSink();

  SessionDispatcher getDispatcher();

  ElementKey getOwnerKey();

  // The same services under the names that elements call them by.

  /** The session's user. */
  default ElementKey getCurrentUser() {
    return getOwnerKey();
  }

  default ElementKey getUserKey() {
    return getOwnerKey();
  }

  default ElementKey getUserId() {
    return getOwnerKey();
  }

  default ElementKey getId() {
    return getOwnerKey();
  }

  default ElementKey getAccountId() {
    return getOwnerKey();
  }

  default ElementKey selfKey() {
    return getOwnerKey();
  }

  default ElementKey getSelfKey() {
    return getOwnerKey();
  }

  /** The root node of the session's tree. */
  default ElementKey nodeKey() {
    return getRootKey();
  }

  default ClearanceManager getManager() {
    return getClearanceManager();
  }

  default MetaProvider getFetcher() {
    return getMetaProvider();
  }

  default MetaProvider getModelStore() {
    return getMetaProvider();
  }

  default SessionDispatcher getSessionListener() {
    return getDispatcher();
  }

  /** The session's own element: its group room. */
  default GroupRoom getSessionElement() {
    return getRoom();
  }
}
