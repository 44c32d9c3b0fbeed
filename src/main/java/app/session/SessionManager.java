package app.session;

import app.AppContext;
import app.access.ElementKey;
import app.access.LoginName;
import app.connection.ConnectionInfo;
import app.domain.DomainApplication;
import app.domain.UploadErrorLogger;
import app.entity.SessionContext;
import app.error.NotLoggedInException;
import app.events3.EventManager;
import app.events3.EventType;
import app.network.HostResolver;
import app.platform.PlatformSettings;
import app.solrira.FileException;
import app.registry.DefaultRegistry;
import app.status.OnlineStatusItem;
import app.status.OnlineStatusTracker;
import app.status.StatusProvider;
import app.upload2.UploadErrorListener;
import app2.AppLifecycle;
import errors.ElementException;
import lombok.SneakyThrows;
import net.solvavia.TrafficCounter;
import session3.UserSession;
import settings.CacheSettings;
import sharing.ClearanceManager;

import java.io.IOException;

/**
 * Application object for a client session. The constructor is private, so instances come only from
 * createSession, which registers each one with AppLifecycle.
 */
public class SessionManager extends DomainApplication {
    /**
     * Static and shared by all sessions; stays null until setStatusProvider is called.
     */
    private static StatusProvider statusProvider;

    private SessionScope context;

    /**
     * The current user.
     */
    private UserSession user;

    // sub components
    private final OnlineStatusTracker onlineStatus;
    private final CacheSettings cacheSettings;
    private final TrafficCounter traffic;
    private final EventManager events;

    /**
     * Do not call. Use {@link #createSession(UploadErrorListener, AppContext, PlatformSettings, HostResolver)}
     *
     * @param errorListener this user's error listener
     * @param appContext    the context to initalize this app from
     * @param fsFactory     the platform settings
     * @param resolver      the host resolver to be used
     * @throws IOException            if an I/O error occurs
     * @throws InterruptedException   if a thread has been interrupted before finishing initialization
     * @throws FileException          if the initialization fails
     */
    private SessionManager(final UploadErrorListener errorListener, final AppContext appContext, final PlatformSettings
            fsFactory, final HostResolver resolver) throws IOException, InterruptedException, FileException {
        super(errorListener, appContext, fsFactory, resolver);

        onlineStatus = new OnlineStatusTracker();
        cacheSettings = appContext.getSettings().getCacheSettings();
        traffic = this.trafficCounter;
        events = new EventManager();

        // Runs during construction, so the online-status entry is in the registry before
        // createSession hands the instance to the lifecycle.
        DefaultRegistry.getInstance().add(new OnlineStatusItem(getRuntimeContext()));
        DefaultRegistry.getInstance().add(new ConnectionInfo(this, cacheSettings));
    }

    public final SessionScope getContext() {
        return context;
    }

    /**
     * Convenience overload that uses a new UploadErrorLogger and a HostResolver built from the
     * same context and settings.
     */
    public static SessionManager createSession(final AppContext appContext, final PlatformSettings fsFactory)
            throws IOException, InterruptedException, FileException {
        return createSession(new UploadErrorLogger(), appContext, fsFactory, new HostResolver(appContext, fsFactory));
    }

    /**
     * Creates the session object and registers it as the application.
     * Call this method only once at application startup.
     *
     * @param errorListener this user's error listener
     * @param appContext    the application context to initalize this app with
     * @param fsFactory     the platform settings
     * @param resolver      the host resolver to be used
     * @throws IOException            if an I/O error occurs
     * @throws InterruptedException   if a thread has been interrupted before finishing initialization
     * @throws FileException          if the initialization fails
     */
    public static SessionManager createSession(final UploadErrorListener errorListener, final AppContext appContext,
			final PlatformSettings fsFactory, final HostResolver resolver) throws IOException,
			InterruptedException, FileException {
        // Locking on the lifecycle keeps the initialized check, construction and setApplication
        // together, so two calls of this method cannot interleave between the check and the
        // registration.
        final AppLifecycle lifecycle = AppLifecycle.getInstance();
        synchronized (lifecycle) {
            lifecycle.checkNotInitialized();
            final SessionManager instance = new SessionManager(errorListener, appContext, fsFactory, resolver);
            lifecycle.setApplication(instance);
            return instance;
        }
    }

    /**
     * Retrieves the current session from this client.
     *
     * @return the current session from this client
     */
    public static SessionManager current() {
        // The cast assumes the registered application is a SessionManager; any other type throws
        // ClassCastException.
        return (SessionManager) AppLifecycle.currentApplication();
    }


    /**
     * Gets the current user's session data, or throws a NotLoggedInException.
     *
     * @return the current user's session data
     */
    @Deprecated
    public static UserSession getUserOrThrow() throws NotLoggedInException {
        final UserSession user = current().user;
        if (user == null) {
            throw new NotLoggedInException();
        } else {
            return user;
        }
    }

    /**
     * The current user's session, or null while nobody is logged in.
     */
    public final UserSession getSession() {
        return user;
    }

    /**
     * Expects no user to be logged in, which is checked only when assertions are enabled. The user
     * is set before the event fires, so handlers already see it.
     */
    public final void login(final UserSession user) {
        assert this.user == null;
        this.user = user;
        events.fire(EventType.USER_LOGGED_IN, this);
    }

    /**
     * Order matters: the state is reset and the logout event fires while the user is still set, so
     * handlers can still read it. The user is cleared last.
     */
    public final void logout() {
        network.state = null;
        events.fire(EventType.USER_LOGGED_OUT, this);
        this.user = null;
    }

    public static void setStatusProvider(final StatusProvider provider) {
        SessionManager.statusProvider = provider;
    }

    public static StatusProvider getStatusProvider() {
        return SessionManager.statusProvider;
    }

    /**
     * Builds a label such as "name (root)". A missing session state or clearance manager prints as
     * "null", for example "null (null)".
     */
    @Override
    @SneakyThrows(ElementException.class)
    protected final String getUserName() {
        final UserSession user = this.user;
        if (user != null) {
            final SessionContext ss = user.getSessionState();
            final LoginName name = ss != null ? ss.getLoginName() : null;
            final ClearanceManager clr = ss != null ? ss.getClearanceManager() : null;
            final ElementKey root = clr != null ? clr.getRootId() : null;
            return name + " (" + root + ")";
        } else {
            return "not logged in";
        }
    }
}
