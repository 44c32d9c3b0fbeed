/*
 * Long-lived Android service that owns the per-process helpers (downloads, slideshow loading,
 * uploads and their notifications, edits, problem queue) and the current account session. Once
 * external storage is mounted, the state moves from NOT_RUNNING to STARTING and StartupTask runs,
 * and login proceeds only in STARTED. setSession installs a session, the session getters return
 * null without one, and closeSession disposes it and returns to STARTED. onResult toggles a sleep
 * mode that unregisters both receivers, disables the shared task executor and lengthens the
 * MetaExecutor timeout.
 */
package com.lanladex.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;

import com.lanladex.android.BooleanCallback;
import com.lanladex.android.LazyApiHolder;
import com.lanladex.android.R;
import com.lanladex.android.LanladexApplication;
import com.lanladex.android.activity.ListHost;
import com.lanladex.android.autoupload.PhotoUploadTask;
import com.lanladex.android.service.jobs.uploads.AbstractUploadJob;
import com.lanladex.android.service.jobs.uploads.PauseTask;
import com.lanladex.android.service.jobs.uploads.UploadManager;
import com.lanladex.android.service.jobs.uploads.UploadJobList;
import com.lanladex.android.service.jobs.uploads.UploadNotificationManager;
import com.lanladex.android.streaming.MusicService;

import app.access.ElementKey;
import app.device3.DiscoveryManager2;
import download2.DownloadController;
import download2.DownloadManager;
import edit.EditDatabase;
import events2.ElementEvent;
import events2.ElementEventHandler;
import errors.SearchException;
import app.domain.FeedbackException;
import flags.Flags;
import app.codec2.Formats;
import keystore.ItemStore;
import app.node.ClientContext;
import pool.TaskExecutor;
import app.queue.MetaExecutor;
import app.resources.Messages;
import search.SearchCallback;
import search.SearchIndex;
import startup.LoginTask;
import startup.StartupTask;
import app.item.RootContainer;
import app.item.Workspace;

import java.io.File;

public class LanladexService extends Service implements BooleanCallback, ElementEventHandler {

    /**
     * Read and written only through the synchronized getState and setState.
     */
    private ServiceState state = ServiceState.NOT_RUNNING;

    /**
     * Null while no account is open; the session-dependent getters below check it and return null
     * instead.
     */
    private LazyApiHolder session;
    /**
     * Package-private so PostLoginTask can clear its queued problems directly.
     */
    ProblemQueue problemQueue;
    private DownloadController downloadController;
    private SlideshowLoader slideshowLoader;
    private EditDatabase editDatabase;
    private UploadManager uploadManager;
    private UploadNotificationManager uploadNotifier;
    private BroadcastReceiver storageReceiver;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Static so ConnectivityReceiver can compare it through getNetworkType; -2 stands for no
     * active network and is also the value before the first update.
     */
    static int networkType = -2;

    /**
     * Last value given to onResult; true means the receivers are unregistered and the task
     * executor is disabled.
     */
    private boolean sleeping = false;
    /**
     * Handed out by getStorageBackend when there is no session storage, so that method never
     * returns null.
     */
    private final NullStorageBackend nullBackend = new NullStorageBackend();

    public LanladexService() {
    }

    public IBinder onBind(Intent intent) {
        // Starting the service as well as binding it keeps it running after every client unbinds.
        startService(intent);
        return new ServiceBinder(this);
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Shut down everything bound to the current account.
     */
    public final void closeSession() {
        stopMusicIfPlaying();

        if (session != null) {
            final LazyApiHolder closing = session;
            closing.config.close();
            closing.store.dispose();
            // The index cache is built on first use, so a session may have none.
            if (closing.api != null) {
                closing.api.close();
            }
            session = null;
        }

        // STARTED, not NOT_RUNNING: startup stays done, so login may be called again at once.
        setState(ServiceState.STARTED);
    }


    public final LanladexApplication getApp() {
        return (LanladexApplication) getApplication();
    }

    /**
     * Each of these four getters returns null when no session is set, so callers must check for
     * null.
     */
    public final ClientContext getAccount() {
        return hasSession() ? session.config.getStore() :null;
    }

    public final RootContainer getAccountInfo() {
        return hasSession() ?  getAccount().getRoot() : null;
    }

    public final TaskExecutor getTaskExecutor() {
        return hasSession() ? session.config.getSecurityInfo() : null;
    }

    public final Workspace getSyncManager() {
        return hasSession() ?  getAccount().getRootFolder() : null;
    }


    public final void login(final String user, final String pwd) {
        // Only STARTED launches a login task. NOT_RUNNING means startup never began, which
        // checkExternalStorage allows only with mounted storage, so the user is told about the
        // missing card. STARTING, LOGGING_IN and LOGGED_IN fall to the default and do nothing.
        switch (getState()) {
            case STARTED:
                new LoginTask(this, user, pwd).start();
                break;
            case NOT_RUNNING:
                final String msg = getString(R.string.error_no_sdcard);
                final String title = getString(R.string.startup_failed_title);
                problemQueue.enqueue(new FeedbackException(title,msg));
                break;
            default:
                // login is not necessary in this state
                break;
        }
    }


    public void onCreate() {
        super.onCreate();
        // Makes Java networking prefer IPv4 addresses; it is set before anything below is created.
        System.setProperty("java.net.preferIPv6Addresses", "false");

        Flags.slowMode = true;
        Flags.debugTrace = true;

        this.downloadController = new DownloadManager(this);
        this.slideshowLoader = new SlideshowLoader(this);
        this.uploadManager = new UploadManager(this);

        this.uploadNotifier = new UploadNotificationManager((NotificationManager) getSystemService(NOTIFICATION_SERVICE), getApplicationContext());

        this.editDatabase = new EditDatabase(this);
        this.problemQueue = new ProblemQueue(this);


        storageReceiver = new ExternalStorageReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file: URI, and a filter with no data scheme would not match
        // them.
        filter.addDataScheme("file");
        registerReceiver(storageReceiver, filter);
        // Checked once directly, because storage that was mounted before registration sends no
        // broadcast to this receiver.
        checkExternalStorage();

        connectivityReceiver = new ConnectivityReceiver(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        // Seeds networkType so the first connectivity broadcast compares against the current
        // network rather than -2.
        updateNetworkType();

        LanladexApplication.postEvent(this);

        sleeping = false;
        boolean state = LanladexApplication.isLockRequired();
        // If a lock is required, this enters sleep mode and unregisters both receivers just
        // registered. If not, sleeping is already false and onResult does nothing.
        onResult(state);
        updateNetworkType();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service after killing it.
        if (intent != null) {
            // The upload extra is checked first, so an intent carrying both extras only starts the
            // upload.
            if (intent.hasExtra("extra.uploadLocalFilePath")) {
                final String localFilePath = intent.getStringExtra("extra.uploadLocalFilePath");
                final boolean automaticUpload = intent.getBooleanExtra("extra.automaticUpload", false);
                File preparedFile = new File(localFilePath);
                new PhotoUploadTask(this, automaticUpload).execute(preparedFile);

            } else if (intent.hasExtra("extra.pauseAutomaticUpload")) {
                final boolean pause = intent.getBooleanExtra("extra.pauseAutomaticUpload", false);
                if (pause) {
                    uploadManager.pause();
                } else {
                    uploadManager.resume();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    public final void notifyUpload(final AbstractUploadJob job) {
        uploadNotifier.onJobChanged(job);
    }

    /**
     * All job lists are emptied before the refresh, so no stale notification is redrawn.
     */
    public final void clearUploadNotifications() {
        uploadNotifier.clearJobs();
    }

    /**
     * Startup begins only when storage is mounted and the state is NOT_RUNNING. A removal
     * broadcast, or a mount while STARTING or later, does nothing.
     */
    void checkExternalStorage() {
        final String externalStorageState = Environment.getExternalStorageState();
        final boolean available = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if (available && getState().isStopped() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && ServiceState.NOT_RUNNING.equals(getState())) {
            // The state moves to STARTING before the task starts, so a second mount broadcast no
            // longer sees NOT_RUNNING and does not start another task.
            setState(ServiceState.STARTING);
            new StartupTask(this).start();
        }
    }

    void updateNetworkType() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        final NetworkInfo ai = connectivityManager.getActiveNetworkInfo();
        // Reset first, so a null active network (nothing connected) leaves -2.
        networkType = -2;
        String networkTypeDescription = "unknown";
        if (ai != null) {
            networkType = ai.getType();
            networkTypeDescription = ai.getTypeName();
        }
    }

    private void stopMusicIfPlaying() {
        if (MusicService.isServiceRunning()) {
            sendBroadcast(new Intent("lanladex.MusicService.stop"));
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. That is the case once sleep mode in onResult has already removed it.
        try {
            unregisterReceiver(storageReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ignored) {
        }
        setState(ServiceState.NOT_RUNNING);
        if (this.uploadManager != null) {
            final UploadManager manager = this.uploadManager;
            // Uploads are paused on the session's task executor; without a session,
            // getTaskExecutor is null and nothing is paused.
            if (manager.service.getTaskExecutor() != null) {
                manager.service.getTaskExecutor().execute(new PauseTask(manager));
            }
        }
        stopMusicIfPlaying();

        // remove all notifications
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }


    public final synchronized void setState(final ServiceState state) {
        this.state = state;
    }

    synchronized public final ServiceState getState() {
        return state;
    }

    public final boolean isActive() {
        return getState().isActive();
    }

    public final boolean isLoggedIn() {
        return ServiceState.LOGGED_IN.equals(getState());
    }

    public final DownloadController getDownloadController() {
        return downloadController;
    }

    public final SlideshowLoader getSlideshowLoader() {
        return slideshowLoader;
    }

    public final EditDatabase getEditDatabase() {
        return editDatabase;
    }


    public final ProblemQueue getProblemQueue() {
        return problemQueue;
    }

    public final UploadManager getUploadManager() {
        return uploadManager;
    }

    /** The list of uploads that the jobs screen shows. */
    public final UploadJobList getTransfers() {
        // Reads uploadManager without a check, so it is valid only after onCreate has created it.
        return uploadManager.jobList;
    }


    public final DiscoveryManager2 getDeviceCache() {
        return session != null  ? session.store : null;
    }

    public final ItemStore getStorageBackend() {
        // Falls back to nullBackend when the session, its store or its storage is missing, so
        // callers always get an ItemStore.
        return session != null && session.store != null && session.store.getStorage() != null ? session.store.getStorage() : nullBackend;
    }

    @Override
    public final void onResult(boolean state) {
        // Acts only on a change, so a repeated value never registers or unregisters a receiver
        // twice.
        if (sleeping != state) {
            sleeping = state;
            if (sleeping) {
                try {
                    unregisterReceiver(storageReceiver);

                } catch (IllegalArgumentException ignored) {
                }
                try {
                    unregisterReceiver(connectivityReceiver);
                } catch (IllegalArgumentException ignored) {
                }
                // While sleeping, the shared executor is disabled and the MetaExecutor timeout
                // rises to one hour (60 * 60 * 1000 = 3,600,000 ms); waking restores five minutes
                // (300,000 ms).
                TaskExecutor.instance.setEnabled(false);
                MetaExecutor.timeoutMillis = 60 * 60 * 1000;

            } else {
                final IntentFilter intenBrentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, intenBrentFilter);
                final IntentFilter extStorageFilter = new IntentFilter();
                extStorageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                extStorageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                extStorageFilter.addDataScheme("file");
                registerReceiver(storageReceiver, extStorageFilter);
                TaskExecutor.instance.setEnabled(true);
                MetaExecutor.timeoutMillis = 5 * 60 * 1000;
            }
        }
    }

    public static int getNetworkType() {
        return networkType;
    }

    public final LazyApiHolder getSession() {
        return session;
    }


    @Override
    public final void handle(ElementEvent e) {
        // Only account suspension is handled; every other element event is ignored.
        if (e.getState() == app.access.ElementEvent.ACCOUNT_SUSPENDED) {
            long date = 0;
            String reason = "";
            String title = this.getString(R.string.account_suspended_title);
            // When the data is an Object[], it must hold a Long date at index 0 and a String
            // reason at index 1. Otherwise date stays 0 and reason stays empty, and the message is
            // empty.
            if (e.getData() instanceof Object[]) {
                date = ((Long)((Object[]) e.getData())[0]);
                reason = ((String)((Object[]) e.getData())[1]);

            }
            StringBuilder message = new StringBuilder();
            // A date of 0 means unknown, so the since line is left out.
            if (date != 0) {
                message.append(getString(R.string.account_suspended_since)).append(": ").append(Formats.formatDateTime(date, Messages.getLocale())).append("\n");
            }
            if (reason != null && reason.length() >0 )  {
                message.append(getString(R.string.account_suspended_reason)).append(": ");
                message.append(reason);
            }

            // The title and message travel as extras on a blocked-user broadcast for whatever
            // screen handles it.
            Intent intent = new Intent();
            intent.setAction("com.lanladex.android.intent.action.blockeduser");
            intent.putExtra("extra.blockeUserMessage", message.toString());
            intent.putExtra("extra.blockeUserTitle", title);
            sendBroadcast(intent);
        }
    }


    public final void runPostLoginTask(final String content, final String title, final ListHost activity) {
        new PostLoginTask(this, this, (LanladexApplication) getApplication(), activity, title, content).execute();
    }

    /**
     * Sets the current active user session. Overwrites any existing session.
     * @param session the session
     */
    public final void setSession(LazyApiHolder session) {
        this.session = session;
        // Attaches this service to the new session's config. The session must not be null, and any
        // previous session is replaced without being closed here.
        this.session.config.attach(this);
    }


    public final boolean hasSession() {
        return this.session != null;
    }


    public final void startSync(final ElementKey root, String patherFilter, final SearchCallback searchCallback) {
        // Closes the previous search index on the task executor, then starts a new search rooted
        // at root. SyncRunnable captures syncTask when it is constructed, so it must be built
        // before syncTask is replaced below.
        if (syncTask != null && hasSession()) {
            getTaskExecutor().submit(new SyncRunnable(this));
        }
        if (hasSession()) {
            syncTask = new SearchIndex(getSession().getApi(), root);
            try {
                // A SearchException is printed and swallowed; syncTask still holds the new index.
                syncTask.search(searchCallback, patherFilter);
            } catch (SearchException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private so SyncRunnable can capture the current index; it is null until the first
     * search run with a session.
     */
    SearchIndex syncTask;


}
