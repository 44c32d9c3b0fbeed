/*
 * Sets up the process-wide session lock, navigation stack, event manager and crash handler, and
 * tracks foreground state to decide when the lock must be shown. pause and resume change static
 * state shared by all callers. resume records a time and starts a PauseTimer. pause marks the app
 * paused, stops that timer and, if exitScheduled was set, dispatches a locked LockEvent to
 * registered listeners. The class also builds external storage paths for edit and temp files and
 * keeps weakly held contexts by key.
 */
package com.lanladex.android;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import app.access.FileName;
import app.crash.CrashHandler;
import app.event2.EventManager;
import sys.Time;
import sys.WeakListenerSet;
import torrent.ItemKey;
import torrent.TorrentSession;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class LanladexApplication extends Application {
    private SessionLock sessionManager;
    private Stack<ItemKey> navigationStack;
    private EventManager eventManager;
    private TorrentSession currentScreen;

    private CrashHandler accountStore;

    private Map<String, WeakReference<Context>> contextRefs;

    /**
     * Volatile so isLockRequired sees the latest value written by pause or resume from another
     * thread.
     */
    private static volatile boolean paused;
    private static long lastPauseTime;
    private static PauseTimer pauseWatcher;

    /**
     * While set, resume records no time and starts no timer, and the next pause clears it and
     * dispatches a locked event.
     */
    static boolean exitScheduled = false;

    private static WeakListenerSet<BooleanCallback> eventBus = new WeakListenerSet<BooleanCallback>();

    public static boolean isLockRequired() {
        // Lock is needed only when not paused and either no time was recorded or more than 3000 ms
        // passed; recorded 2000 ms ago gives false, 3001 ms ago gives true.
        return (!paused && (lastPauseTime == 0 || lastPauseTime + 3000 < Time.millis()));
    }

    public static void pause() {
        paused = true;
        if (exitScheduled) {
            exitScheduled = false;
            postLockEvent(true);
        }
        if(pauseWatcher != null){
            // Interrupts and drops the timer so a later resume starts a fresh one.
            pauseWatcher.interrupt();
            pauseWatcher = null;
        }
    }

    public static void resume() {
        paused = false;
        if (!exitScheduled) {
            // Starting point of the 3000 ms window checked by isLockRequired.
            lastPauseTime = Time.millis();
            if(pauseWatcher != null){
                // Interrupts any earlier timer before replacing it, so only one stays referenced.
                pauseWatcher.interrupt();
            }
            pauseWatcher = new PauseTimer();
            pauseWatcher.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so code run later in startup reads the real flag.
        GlobalFlags.debuggable = AppPreferences.isDebuggable(this);

        accountStore = new CrashHandler(getApplicationContext());
        contextRefs = new HashMap<>();
        // Lock state comes from whether a PIN is stored and the saved timeout.
        sessionManager = new SessionLock(AppPreferences.hasPin(this), AppPreferences.getTimeout(this));
        navigationStack = new Stack<>();
        eventManager = new EventManager();
        currentScreen = null;
        // From here on, FileName passes names through NFKC normalization.
        FileName.setNormalizer(new NfkcNormalizer());

        String str = "LanladexApplication onCreate. lastOnPauseEvent:" + lastPauseTime;
        // Starts a timer here only while resume has not yet recorded a time.
        if (lastPauseTime == 0) {
            pauseWatcher = new PauseTimer();
            pauseWatcher.start();
        }
    }

    public final SessionLock getSessionManager() {
        return sessionManager;
    }

    public final Stack<ItemKey> getNavigationStack() {
        return navigationStack;
    }

    public final EventManager getEventManager() {
        return eventManager;
    }

    public final File getExternalFilesRoot() {
        // Builds <external storage>/Android/data/<package>/files by hand, one segment per step.
        File f = Environment.getExternalStorageDirectory();
        File file = new File(f, "Android");
        file = new File(file, "data");
        file = new File(file, getPackageName());
        file = new File(file, "files");
        return file;
    }

    public final File getEditDir() {
        return new File(getExternalFilesRoot(), "edit");
    }

    public final File getTempDir() {
        return new File(getExternalFilesRoot(), "temp");
    }

    /**
     * Only returns a free path and does not create the file: for "a.txt" it tries a.txt, a(1).txt,
     * a(2).txt and so on. A name with no dot, or only a leading dot such as ".cfg", gets no suffix
     * split.
     */
    public final File createUniqueTempFile(String string) {
        int index = 0;
        File tempDir = getTempDir();
        String suffix = "";
        int lastIndexOf = string.lastIndexOf('.');
        if (lastIndexOf > 0) {
            suffix = string.substring(lastIndexOf);
            string = string.substring(0, lastIndexOf);
        }

        File tempFile = new File(tempDir, string + suffix);
        while (tempFile.exists()) {
            index++;
            tempFile = new File(tempDir, string + "(" + index + ")" + suffix);
        }

        return tempFile;
    }

    public final void setCurrentScreen(TorrentSession torrentSession) {
        this.currentScreen = torrentSession;
    }

    public final TorrentSession getCurrentScreen() {
        return this.currentScreen;
    }

    /**
     * Returns null for an unknown key or a collected context, and in the second case also removes
     * the stale entry.
     */
    public final synchronized Context getContext(String string) {
        Context context = null;
        WeakReference weakReference = this.contextRefs.get(string);

        if (weakReference == null) {
            return null;
        } else {
            context = (Context) weakReference.get();
            if (context == null) {
                this.contextRefs.remove(string);
            }
        }
        return context;
    }

    public final synchronized void putContext(String string, Context context) {
        // Replaces any entry under the same key; the weak reference keeps the map from holding
        // contexts alive.
        WeakReference weakReference = new WeakReference(context);
        this.contextRefs.put(string, weakReference);
    }

    public static void postEvent(BooleanCallback event) {
        // Registers a listener rather than dispatching; postLockEvent delivers to everything added
        // here.
        eventBus.add(event);
    }

    static void postLockEvent(boolean locked) {
        eventBus.dispatch(new LockEvent(locked));
    }
}
