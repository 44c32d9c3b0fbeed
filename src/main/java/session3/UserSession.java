package session3;

import app.AppContext;
import app.change.PairManager;
import app.crypto.KeyPair;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.fault.FacadeBaseException;
import app.lock.request.SerializableSignature;
import app.messages.OpenFileTask;
import app.entity.SessionContext;
import app.login.LoginTask;
import app.node.ClientContext;
import app.profile.UserProfile2;
import app.session.SessionManager;
import app2.AppLifecycle;
import events2.ElementEventHandler;
import net.jalriro.address.DefaultProxyEndpointSource;
import pool.TaskExecutor;
import protocol.messages.MessageSender;
import store.cache.IdGenerator;

import java.io.IOException;

/**
 * The logged-in user's session: the session state built by logging in, the context that the
 * user's items are read through, and the pool that the session's work runs on.
 */
public final class UserSession {

  /**
   * True from a completed login until that session is closed.
   */
  public static volatile boolean loggedIn;

  private final app.entity.UserSession state;
  private final ClientContext store;

  /**
   * Logs in with the task's account and password. No pairing listener is handed to the session;
   * the upload cache answers which pieces are already cached.
   */
  public UserSession(AppContext app, IdGenerator idGenerator, LoginTask loginTask)
      throws FeedbackException, IOException, InterruptedException {
    this.state = new app.entity.UserSession(app, idGenerator, DomainApplication.getCache().getUploadCache(),
        null, loginTask);
    this.store = new ClientContext(this.state.getGroupRoom(), this.state);
    // the events that the session's transactions publish reach the user's items
    this.state.getEventManager().setPrimaryCallback(this.store.getConnection());
    loggedIn = true;
  }

  public SessionContext getSessionState() {
    return this.state;
  }

  public ClientContext getStore() {
    return this.store;
  }

  /**
   * The user's pairings, whose listeners hear when they change.
   */
  public PairManager getPairManager() {
    return this.state.getPairManager();
  }

  public TaskExecutor getSecurityInfo() {
    return this.state.getUserPool();
  }

  /**
   * The handler receives the session's element events from now on.
   */
  public void attach(ElementEventHandler handler) {
    this.state.addEventHandler(handler);
  }

  /**
   * The app's own check of a new account's password as the form reads it: a password is
   * required, and the retyped one must be the same.
   */
  public static void checkCredentials(String password, String retyped) throws FeedbackException {
    if (password == null || password.length() == 0) {
      throw new FeedbackException("Please enter a password.");
    }
    if (!password.equals(retyped)) {
      throw new FeedbackException("The passwords do not match.");
    }
  }

  /**
   * Registers a new account (key pair, profile, password, hint, promotion code) with the storage
   * service: OpenFileTask builds the account's room, user element, friends category and favorites
   * and commits them, signed with the new key pair, with the request that names the account.
   */
  public static void redeem(KeyPair keyPair, UserProfile2 profile, String password, String hint,
      String promoCode) throws FeedbackException {
    SerializableSignature signature = new SerializableSignature(profile.getPublicKey(), keyPair.privateKey);
    OpenFileTask commit = new OpenFileTask(DomainApplication.getPool(), signature, profile, null, password, hint,
        promoCode, keyPair);
    try {
      commit.execute(new MessageSender(new DefaultProxyEndpointSource(AppLifecycle.getGlobalSettings())));
    } catch (FacadeBaseException e) {
      throw new FeedbackException(e.getMessage(), e);
    }
  }

  /** Signs out: the running application's user is logged out (it may sign in again), then the session's services stop. */
  public void close() {
    loggedIn = false;
    SessionManager.current().logout();
    this.state.shutdown();
  }
}
