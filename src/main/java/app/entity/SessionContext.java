package app.entity;

import app.access.ElementKey;
import app.access.Link;
import app.access.LoginName;
import app.change.PairManager;
import app.clearance.ActivatorRegistry;
import app.meta.api.KeyResolver;
import app.meta.api.MetaProvider;
import app.queue.MetaExecutor;
import app.stamp.StampStore;
import app.state.EventRouter;
import clearance2.GroupRoom;
import codec3.ElementCodec;
import errors.ElementException;
import events2.EventSink;
import net.zalvilix.RemoteCallService;
import pool.TaskExecutor;
import session.SessionManager;
import sharing.ClearanceManager;
import store.cache.ElementCache;

import java.util.List;

/**
 * A user's whole session: the services it is built from, as the session's own code reaches them.
 */
public interface SessionContext extends SessionView {

  SessionDispatcher getSessionListener();

  MetaProvider getStoreBase();

  EventSink getDispatchHandler();

  PairManager getPairManager();

  ElementCache getElementCache();

  LoginName getLoginName() throws ElementException;

  GroupRoom getGroupRoom();

  RemoteCallService getRemoteCallService();

  ElementKey getSelfUser();

  ElementKey getOwner();

  TaskExecutor getUserPool();

  MetaExecutor getMetaExecutor();

  StampStore getStampStore();

  EventRouter getEventRouter();

  ElementCodec createContext();

  SessionManager getSessionManager();

  app.queue.SyncQueue getSyncQueue();

  /** A session is enabled until it is shut down. */
  boolean isEnabled();

  void requestLinks(ElementKey key, List<ElementKey> targets, Link[] links);

  /** The executor that runs the session's meta requests (its MetaExecutor). */
  default MetaExecutor getExecutor() {
    return getMetaExecutor();
  }
}
