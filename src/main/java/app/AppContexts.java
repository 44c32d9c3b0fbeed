/*
 * Holds one process-wide AppContext. init derives storage locations from the platform settings and
 * hands over to createContext, which builds the context only on the first call and sets the locale
 * of both message bundles from the stored language settings. Later init calls return the existing
 * context and ignore their arguments until reset clears it. getInstance throws when nothing has
 * been initialized yet.
 */
package app;

import app.codec2.BufferFormatException;
import app.platform.PlatformSettings;
import app.solrira.FileException;
import app.resources.CommonMessages;
import app.resources.Messages;
import app2.AppLifecycle;
import protocol.BaseRuntimeException;
import storage.StorageLocations;

/**
 * Singleton access to the common application {@link AppContext}.
 * 
 */
public class AppContexts {

    private static AppContext instance = null;

    public static AppContext init(final AppLifecycle appShutdownHooks,
            final PlatformSettings appInfo) throws BufferFormatException,
            InterruptedException, FileException {
        return initWithLocations(appShutdownHooks, appInfo,
                StorageLocations.forAppInfo(appInfo));
    }

    public static synchronized AppContext initWithLocations(
            final AppLifecycle appShutdownHooks,
            final PlatformSettings appInfo, final StorageLocations locations)
            throws InterruptedException, FileException {
        return createContext(appShutdownHooks, appInfo, locations);
    }

    /**
     * Synchronized on the class like initWithLocations, so concurrent first calls through init
     * build a single context.
     */
    private static synchronized AppContext createContext(
            final AppLifecycle appShutdownHooks,
            final PlatformSettings appInfo, final StorageLocations locations)
            throws InterruptedException, FileException {
        if (instance == null) {
            assert appInfo != null : "IApplicationInfo should not be null"; //$NON-NLS-1$
            instance = new AppContextImpl(appShutdownHooks, appInfo, locations,
                    null);

            // The locale is resolved from the freshly loaded language settings and applied to both
            // Messages and CommonMessages, so text from either bundle uses the same language.
            Messages.getInstance().setLocale(
                    instance.getSettings().getLanguageSettings()
                            .resolveLocale());
            CommonMessages.getInstance().setLocale(
                    instance.getSettings().getLanguageSettings()
                            .resolveLocale());
        }
        return instance;
    }

    public static synchronized AppContext getInstance() {
        if (AppContexts.instance == null) {
            final StringBuffer sb = new StringBuffer();
            sb.append("Settings not initialized");
            throw new BaseRuntimeException(sb.toString());
        }
        assert (AppContexts.instance != null) : "Settings should never be null"; //$NON-NLS-1$
        return AppContexts.instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * After reset the next init builds a fresh context, constructing a new preference store as
     * well.
     */
    public static void reset() {
        instance = null;
    }

}
