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
}
