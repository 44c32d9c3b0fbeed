package com.lanladex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.codec2.Formats;
import app.security.SymmetricKey;
import com.lanladex.android.activity.CreateAccountActivity;
import com.lanladex.android.activity.DashboardActivity;
import com.lanladex.android.activity.FragmentedListActivity;
import com.lanladex.android.activity.LoginActivity;
import com.lanladex.android.activity.StartActivity;
import com.lanladex.android.dialog.CreateFolderDialog;
import com.lanladex.android.service.LanladexService;
import com.lanladex.android.service.ServiceState;
import standin.storage.StandIn;
import standin.storage.StorageStandIn;

/**
 * Drives the app through its screens under Robolectric, as a new user would, against the
 * storage-service stand-in. It plays the system's part: it starts the stand-in on a random
 * loopback address ({@link StandIn}), marks external storage mounted, binds LanladexService, starts
 * the launcher activity and then every activity the app starts (results go back to the starter),
 * idling the main looper while the app's own threads work.
 * <p>
 * API: {@code AppDriver app = AppDriver.start();} ... {@code app.stop();} (in @After; or a test class
 * extends {@link Started}), then {@link #screen()} (the activity on top), {@link #service()},
 * {@link #type}, {@link #tap}, {@link #await(Class)} (idle until that screen is on top, or else a
 * dialog's message), {@link #idleUntil}, {@link #dialogText()}, {@link #confirmDialog()},
 * {@link #enter}, {@link #newFolder}, {@link #answer}/{@link #asked} (another app's answer),
 * {@link #install} (another app), {@link #open} (another app opens a screen); the account jobs
 * {@link #createAccount}, {@link #signIn}, {@link #signInToDashboard}, {@link #dashboard},
 * {@link #signOut}; {@link #openMyFiles}, {@link #reopenMyFiles}; {@link #restart()} (a new start
 * of the app's process, stored settings kept). {@link #server} holds what the app sent. With
 * -Dappdriver.log the app's log is printed; on a timeout the threads' stacks are. Dialogs that
 * activities build in {@code onCreateDialog(int, Bundle)} show as on Android through
 * {@link Dialogs}, registered for every test in robolectric.properties.
 */
public final class AppDriver {

	/** How long a job may take before {@link #await} gives up. */
	private static final long TIMEOUT_MS = 60_000;

	public final StorageStandIn server;
	private LanladexService service;
	private final Deque<Entry> screens = new ArrayDeque<>();

	/** One started activity and the request code its starter waits on (-1: none). */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Entry(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private AppDriver(StorageStandIn server) {
		this.server = server;
	}

	/**
	 * What a test class of the app's jobs shares: before each test the app is started
	 * ({@link #start()}) into {@link #app}, after it stopped ({@link #stop()}).
	 */
	public abstract static class Started {
		protected AppDriver app;

		@Before
		public void startApp() throws Exception {
			app = start();
		}

		@After
		public void stopApp() throws Exception {
			app.stop();
		}
	}

	/** Starts the stand-in, then the app from its launcher, and idles until its first screen shows. */
	public static AppDriver start() throws Exception {
		if (System.getProperty("appdriver.log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		if (System.getProperty("lanladex.cache.key") == null) {
			// the device's own key for its disk cache's index (EntryCodec), kept for the process
			ByteBuffer key = SymmetricKey.createDefault().serialize();
			System.setProperty("lanladex.cache.key", Formats.bytesToHex(Arrays.copyOf(key.array(), key.limit())));
		}
		// a thread of an earlier test's app may have made the shared connection since that app ended
		ReflectionHelpers.setStaticField(net.jalriro.address.SharedProxyClient.class, "instance", null);
		AppDriver driver = new AppDriver(StandIn.start());
		driver.launch();
		return driver;
	}

	private void launch() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent bind = new Intent(app, LanladexService.class);
		ServiceController<LanladexService> bound = Robolectric.buildService(LanladexService.class, bind);
		service = bound.get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(bind));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, LoginActivity.class);
		// As Android does: the service the first screen binds is created once that screen has
		// resumed, and only then connected to it.
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class, launcher)
				.create().start().postCreate(null).resume();
		bound.create();
		screens.push(new Entry(first.visible().topActivityResumed(true), -1));
		idle();
	}

	/** The user leaves the app (the screen on top goes to the background) and comes back after the given time. */
	public void away(long millis) throws InterruptedException {
		ActivityController<? extends Activity> top = screens.peek().controller;
		top.pause().stop();
		Thread.sleep(millis);
		top.restart().start().resume();
		idle();
	}

	/**
	 * A new start of the app: the process ends ({@link #end()}), the Application is created anew
	 * (its listeners and screens' references go) and the launcher starts again.
	 */
	public void restart() {
		restart(() -> { });
	}

	/** {@link #restart()}, with what befalls the device while the app is not running in between. */
	public void restart(Runnable whileStopped) {
		end();
		whileStopped.run();
		RuntimeEnvironment.getApplication().onCreate();
		launch();
	}

	/** The process ends, then the stand-in stops. */
	public void stop() throws Exception {
		end();
		StandIn.stop(server);
	}

	/**
	 * What the end of the app's process does: every screen closes, the session and the service stop, and the
	 * runtime's shutdown sequence stores and closes what it holds (AppLifecycle.initialize), and
	 * the storage locations and shared connection kept for the process are forgotten.
	 */
	private void end() {
		java.util.List<Activity> closed = new java.util.ArrayList<>();
		while (!screens.isEmpty()) {
			Entry e = screens.pop();
			closed.add(e.controller.get());
			e.controller.pause().stop().destroy();
		}
		// The session's caches and locks go with the process (the stored credentials stay).
		service.closeSession();
		service.onDestroy();
		app2.AppLifecycle.initialize();
		// So does what the app's threads posted to its screens.
		for (Activity a : closed) {
			((android.os.Handler) ReflectionHelpers.getField(a, "mHandler")).removeCallbacksAndMessages(null);
		}
		// The process's storage locations and shared connection go with it; the next start makes its own.
		ReflectionHelpers.setStaticField(storage.StorageLocations.class, "instance", null);
		// The old process's threads live on here (on a device they end with it), and one may make
		// the shared connection before the next start: the runtime runs again first, so that it is
		// a working one, not one that the shutdown stops at once and the next start then uses.
		ReflectionHelpers.setField(app2.AppLifecycle.getInstance(), "shutdownCause", null);
		ReflectionHelpers.setStaticField(net.jalriro.address.SharedProxyClient.class, "instance", null);
		// The shared executor, which the stopped service left asleep, runs in a new process.
		pool.TaskExecutor.instance.setEnabled(true);
		// So does its queue of background tasks: one the old process left waiting holds up none of the next's.
		android.os.AsyncTask.setDefaultExecutor((java.util.concurrent.Executor) ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(AppDriver.class.getClassLoader(), "android.os.AsyncTask$SerialExecutor")));
	}


	public LanladexService service() {
		return service;
	}

	/** The activity on top. */
	public Activity screen() {
		return screens.peek().controller.get();
	}

	/** Types text into a field of the screen on top. */
	public void type(int id, String text) {
		((TextView) screen().findViewById(id)).setText(text);
	}

	/** Taps a view of the screen on top, then lets the app react. */
	public void tap(int id) {
		View v = screen().findViewById(id);
		if (v == null) {
			throw new AssertionError(screen().getClass().getSimpleName() + " shows no view " + id);
		}
		v.performClick();
		idle();
	}

	/** What the app last asked of another app (a file picker...), until {@link #answer} answers it. */
	public ShadowActivity.IntentForResult asked;

	/** Answers the app's request to another app as that app would: with a result code and data. */
	public void answer(int resultCode, Intent data) {
		Shadows.shadowOf(screen()).receiveResult(asked.intent, resultCode, data);
		asked = null;
		idle();
	}

	/** Another app, org.example.NAME, that handles the action for that type is on the device. */
	public static void install(String name, String action, String type) throws IntentFilter.MalformedMimeTypeException {
		ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		IntentFilter filter = new IntentFilter(action, type);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Another app starts one of this app's screens (a share, a notification), then the app reacts. */
	public void open(Intent intent) {
		push(intent, -1);
		idle();
	}

	/** The message of the alert dialog that the screen on top shows now, or null. */
	public String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		Context owner = d == null ? null : d.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && !screens.isEmpty()
				&& owner == screen()) {
			TextView message = d.findViewById(android.R.id.message);
			return message == null ? "" : message.getText().toString();
		}
		return null;
	}

	/** Types text into a field of the alert dialog that shows, then taps its OK. */
	public void enter(int field, String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(field)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Menu "New folder" of the folder list on top, the name typed, OK, and back at the list. */
	public void newFolder(String name) throws InterruptedException {
		Shadows.shadowOf(screen()).clickMenuItem(R.id.menu_create_folder);
		await(CreateFolderDialog.class);
		enter(R.id.newfoldername, name);
		await(FragmentedListActivity.class);
	}

	/** Taps the showing alert dialog's button (neutral, else positive). */
	public void confirmDialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		View b = d.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (b == null || b.getVisibility() != View.VISIBLE) {
			b = d.getButton(DialogInterface.BUTTON_POSITIVE);
		}
		b.performClick();
		idle();
	}

	/**
	 * Idles until the screen on top is of the given class (returns null) or, before that, an alert
	 * dialog shows (returns its message). Fails after a minute.
	 */
	public String await(Class<? extends Activity> screen) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			idle();
			if (!screens.isEmpty() && screen.isInstance(screen())) {
				return null;
			}
			String text = dialogText();
			if (text != null) {
				return text;
			}
			Thread.sleep(20);
		}
		// What the app's threads were doing, to see where the job stands.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			System.out.println(t.getKey().getName() + ": " + java.util.Arrays.toString(t.getValue()).replace(", ", "\n    "));
		}
		throw new AssertionError("service " + service.getState() + "; no " + screen.getSimpleName() + " and no message; on top: "
				+ (screens.isEmpty() ? "nothing" : screen().getClass().getSimpleName()));
	}

	/**
	 * Creates an account from the start screen: taps "Create account", fills every field and taps
	 * its button. Returns null when the password notice came and was confirmed, else the message
	 * the app showed.
	 */
	public String createAccount(String user, String email, String password) throws InterruptedException {
		if (screen() instanceof StartActivity) {
			tap(R.id.createButton);
		}
		await(CreateAccountActivity.class);
		type(R.id.userInput, user);
		type(R.id.emailInput, email);
		type(R.id.passwordInput, password);
		type(R.id.passwordInputConfirm, password);
		type(R.id.passwordHint, "my hint");
		type(R.id.promocodeInput, "");
		tap(R.id.createButton);
		String text = await(StartActivity.class);
		Integer shown = ((Dialogs) Shadows.shadowOf(screen())).lastShown;
		if (text == null || shown == null || shown != 30) {
			return text;
		}
		confirmDialog();
		return null;
	}

	/**
	 * Signs in through the login screen (reached from the start screen's "Sign in" when needed).
	 * Returns null when the dashboard shows, else the message the app showed.
	 */
	public String signIn(String user, String password) throws InterruptedException {
		awaitStarted();
		if (screen() instanceof StartActivity) {
			tap(R.id.loginButton);
		}
		await(LoginActivity.class);
		type(R.id.userInput, user);
		type(R.id.passwordInput, password);
		tap(R.id.loginButton);
		return await(DashboardActivity.class);
	}

	/** {@link #signIn}, failing with the app's message unless the dashboard shows. */
	public DashboardActivity signInToDashboard(String user, String password) throws InterruptedException {
		String text = signIn(user, password);
		if (text != null) {
			throw new AssertionError("sign-in of " + user + ": " + text);
		}
		return (DashboardActivity) screen();
	}

	/** Answers the dashboard's first-start questions that {@code shown} announces: the changelog (OK), then the camera upload question (no). */
	public void pastFirstStartQuestions(String shown) throws InterruptedException {
		while (shown != null) {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			View no = d.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (no != null && no.getVisibility() == View.VISIBLE) {
				no.performClick();
			} else {
				confirmDialog();
			}
			shown = await(DashboardActivity.class);
		}
	}

	/** Signs in (for a null user: awaits the auto sign-in of a new start), then answers the dashboard's first-start questions. */
	public void dashboard(String user, String password) throws InterruptedException {
		pastFirstStartQuestions(user == null ? await(DashboardActivity.class) : signIn(user, password));
	}

	/**
	 * From the dashboard, once the app knows the account's storage quota (it asks a moment after
	 * sign-in; until it has it, an upload ends as "storage full"): "My files".
	 */
	public FragmentedListActivity openMyFiles() throws InterruptedException {
		if (!idleUntil(() -> {
			try {
				return service.getSyncManager().openSession().getQuota().isOverQuota();
			} catch (Exception e) {
				return false;
			}
		}, TIMEOUT_MS)) {
			throw new AssertionError("the account's quota has not come");
		}
		tap(R.id.home_btn_myfiles);
		String text = await(FragmentedListActivity.class);
		if (text != null) {
			throw new AssertionError("My files: " + text);
		}
		return (FragmentedListActivity) screen();
	}

	/** Back to the dashboard and "My files" again: the list shows what the folder holds now. */
	public FragmentedListActivity reopenMyFiles() throws InterruptedException {
		screen().onBackPressed();
		await(DashboardActivity.class);
		tap(R.id.home_btn_myfiles);
		await(FragmentedListActivity.class);
		return (FragmentedListActivity) screen();
	}

	/** Idles until the condition holds (returns true) or the time is up (returns false). */
	public boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			await(Activity.class);
		}
		return true;
	}

	/** Signs out through the menu of the screen on top; returns the message shown, or null on the sign-in screen. */
	public String signOut() throws InterruptedException {
		Shadows.shadowOf(screen()).clickMenuItem(R.id.menu_signout);
		return await(LoginActivity.class);
	}

	/** Idles until the service has started (or failed to). */
	public void awaitStarted() throws InterruptedException {
		idleUntil(() -> service.getState() != ServiceState.STARTING, TIMEOUT_MS);
	}

	/** Runs what the main looper holds, starts what the app started, closes what it finished. */
	private void idle() {
		for (int round = 0; round < 50; round++) {
			ShadowLooper.idleMainLooper();
			if (screens.isEmpty()) {
				return;
			}
			Activity top = screen();
			ShadowActivity.IntentForResult next = Shadows.shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (next.intent.getComponent() == null) {
					asked = next; // another app's screen (a file picker): the test answers it
					continue;
				}
				screens.peek().controller.pause();
				push(next.intent, next.requestCode);
				continue;
			}
			if (top.isFinishing()) {
				Entry done = screens.pop();
				ShadowActivity finished = Shadows.shadowOf(done.controller.get());
				done.controller.pause().stop().destroy();
				if (!screens.isEmpty()) {
					if (done.requestCode >= 0) {
						Shadows.shadowOf(screen()).receiveResult(done.controller.getIntent(),
								finished.getResultCode(), finished.getResultIntent());
					}
					screens.peek().controller.resume();
				}
				continue;
			}
			return;
		}
	}

	private void push(Intent intent, int requestCode) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				for (Entry e : screens) {
					if (type.isInstance(e.controller.get())) {
						screens.remove(e);
						screens.push(e);
						e.controller.newIntent(intent).resume();
						return;
					}
				}
			}
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (Entry e : screens) {
					if (type.isInstance(e.controller.get())) {
						// The activities above it and it itself close; a new one starts.
						Entry closed;
						do {
							closed = screens.pop();
							closed.controller.pause().stop().destroy();
						} while (closed != e);
						break;
					}
				}
			}
			screens.push(new Entry(Robolectric.buildActivity(type, intent).setup(), requestCode));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Shows dialogs as Android does: showDialog(id, args) builds the dialog once with
	 * onCreateDialog(id, args) and creates its views, then calls onPrepareDialog(id, dialog, args)
	 * and shows it.
	 */
	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
		@RealObject
		private Activity real;
		private final Map<Integer, Dialog> dialogs = new HashMap<>();
		/** The id of the dialog shown last. */
		public Integer lastShown;

		@Implementation
		protected void showDialog(int id) {
			showDialog(id, null);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog d = dialogs.get(id);
			if (d == null) {
				d = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (d == null) {
					return false;
				}
				// as Activity.createDialog: the dialog builds its views before it is prepared
				ReflectionHelpers.callInstanceMethod(Dialog.class, d, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
				dialogs.put(id, d);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, d), ClassParameter.from(Bundle.class, args));
			lastShown = id;
			d.show();
			return true;
		}

		@Implementation
		protected void dismissDialog(int id) {
			Dialog d = dialogs.get(id);
			if (d == null) {
				throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
			}
			d.dismiss();
		}

		@Implementation
		protected void removeDialog(int id) {
			Dialog d = dialogs.remove(id);
			if (d != null) {
				d.dismiss();
			}
		}

		@Override
		public Dialog getDialogById(int id) {
			return dialogs.get(id);
		}
	}
}
