package session3;

import app.AppContext;
import app.change.PairManager;
import app.crypto.KeyPair;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.entity.SessionContext;
import app.login.LoginTask;
import app.node.ClientContext;
import app.profile.UserProfile2;
import events2.ElementEventHandler;
import pool.TaskExecutor;
import store.cache.IdGenerator;

import java.io.IOException;
import java.util.Locale;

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
   * The app's own rules for a new account's password and its hint: a password is required, and
   * the hint, which is stored readable, must not give the password away.
   */
  public static void checkCredentials(String password, String hint) throws FeedbackException {
    if (password == null || password.length() == 0) {
      throw new FeedbackException("Please enter a password.");
    }
    if (hint != null && hint.length() > 0
        && hint.toLowerCase(Locale.ROOT).contains(password.toLowerCase(Locale.ROOT))) {
      throw new FeedbackException("The password hint must not contain the password.");
    }
  }

  /**
   * Registers a new account (key pair, profile, password, hint, promotion code) with the account
   * server. Stand-in: this build reaches no account server, so after the local credential check
   * every registration and code is refused.
   */
  public static void redeem(KeyPair keyPair, UserProfile2 profile, String password, String hint,
      String promoCode) throws FeedbackException {
    checkCredentials(password, hint);
    throw new FeedbackException("The account server could not be reached; no account was created.");
  }

  public void close() {
    loggedIn = false;
    this.state.shutdown();
  }
}
