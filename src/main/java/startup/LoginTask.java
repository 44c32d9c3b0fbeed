/*
 * Runs a login on its own daemon thread and brings the logged-in runtime up. run first throws a
 * SecurityException when a non-beta build holds READ_LOGS. Only if the service has no session yet
 * does it log in, submit a device profile report, build the discovery stack around the new session
 * and install it on the service. It then registers element and session factories on the account
 * connection, posts LOGIN_DONE and ROOF_INITIALIZED, brings uploads online and syncs the domain
 * cache. On a login failure it puts the service back to STARTED and queues the problem.
 */
package startup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.AppContexts;
import app.device3.DiscoveryManager2;
import app.device3.RoofService;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.element.ElementFactory;
import app.login.AccountLoginException;
import app.message.ProfilePacket;
import app.node.ClientContext;
import app.reports.ReportBatcher;
import app.runtime.RuntimeContext;
import app.session.SessionManager;
import app.event2.EventType;

import com.lanladex.android.LazyApiHolder;
import com.lanladex.android.R;
import com.lanladex.android.service.ServiceState;
import com.lanladex.android.service.LanladexService;
import com.lanladex.roof.client.JavaRoofClientFactory;

import account.SessionFactory;

import keystore.DeviceItemStore;

import session3.LoginService;
import session3.UserSession;

import java.io.IOException;

public final class LoginTask extends Thread {

	private final LanladexService service;
	private final String email;
	private final String password;

	public LoginTask(LanladexService service, String email, String password) {
		super("LoginTask");
		setDaemon(true);
		this.service = service;
		this.email = email;
		this.password = password;
	}

	@Override
	public final void run() {
		// A version name containing "beta" anywhere, such as "2.1-beta3", counts as beta; when the
		// package lookup fails the name is "-1", which counts as non-beta.
		final boolean isBetaVersion = getAppVersion(service).contains("beta");
		final int READ_LOGS_permission = service.checkCallingOrSelfPermission("android.permission.READ_LOGS");
		if (!isBetaVersion && READ_LOGS_permission == PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException(
					"permission 'android.permission.READ_LOGS' not allowed in non-beta versions. "
					+ "remove it from the AndroidManifest.xml");
		}

		// While a session exists the whole login is skipped, so a repeated run leaves the current
		// session in place.
		if (!service.hasSession()) {
			try {
				service.setState(ServiceState.LOGGING_IN);
				final UserSession session = new LoginService(AppContexts.getInstance()).login(email, password);

				
				ReportBatcher.submit(new ProfilePacket(RuntimeContext.currentApp().info.state.getStamp(),
						"Android",
						Build.VERSION.RELEASE,
						Build.MODEL,
						getAppVersion(service),
						0));

				final RoofService deviceService = new RoofService();
				deviceService.setModel(session.getStore());
				
				final DeviceItemStore store = new DeviceItemStore();
				store.setKeyProvider(session.getStore());
				
				DiscoveryManager2 roof;

				roof = new DiscoveryManager2(deviceService, store, session, new JavaRoofClientFactory());

				final LazyApiHolder api = new LazyApiHolder(session, roof);

				service.setSession(api);

				final ClientContext node = service.getAccount();
				node.getConnection().register(new ElementFactory(node));
				node.getConnection().register(new SessionFactory(node));

				service.setState(ServiceState.LOGGED_IN);
				service.getApp().getEventManager().post(EventType.LOGIN_DONE, null);
				// The session is set before this post because EditDatabase reacts to
				// ROOF_INITIALIZED by submitting RestoreTask, which reads the account from the
				// service.
				service.getApp().getEventManager().post(EventType.ROOF_INITIALIZED, null);

				// Load the peer/server caches
				service.getDeviceCache().updateClaimedDevices();
				service.getDeviceCache().addDiscoveryListener(service.getUploadManager());
				service.getUploadManager().goOnline();

				// A failed cache sync is only logged and does not undo the login; on interrupt the
				// flag is restored for the caller.
				try {
					DomainApplication.getCache().getStore().sync();
				} catch (final IOException e) {
					Log.e("lanladex.LoginTask", "", e);
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} catch (final FeedbackException ex) {
				if (ex.getErrorReport() != null) {
					ex.getErrorReport().markExpired();
				}
				FeedbackException replacement = ex;
				// Login failures of this type are rewrapped with a localized temporary-account
				// message that keeps the original cause message; other FeedbackExceptions are
				// queued unchanged.
				if (ex instanceof AccountLoginException) {
					replacement = new AccountLoginException(service.getString(R.string.error_message_temporary_account),
							((AccountLoginException) ex).getCauseMessage());
				}
				// Moves the service from LOGGING_IN back to STARTED before the problem is queued.
				service.setState(ServiceState.STARTED);
				service.getProblemQueue().enqueue(replacement);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				service.setState(ServiceState.STARTED);
				service.getProblemQueue().enqueue(e);
			}
		}
	}

	// ********************************************************************
	// UTILITY METHODS
	// ********************************************************************

	private static String getAppVersion(Context context) {
		String appVersion = "-1";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return appVersion;
	}
}
