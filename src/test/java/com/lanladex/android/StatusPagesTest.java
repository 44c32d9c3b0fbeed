package com.lanladex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanladex.android.service.ServiceState;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.ServerAddress;
import storage.PrefsStore;

/**
 * The status pages: with the stored StatusMonitorSettings enabled (on a loopback address of this
 * test's own), the app's start brings up the frontend, and its start page and each static file
 * it registers answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusPagesTest {

	@Test
	public void startWithStatusPagesEnabledServesThePageAndItsFiles() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		Random random = new Random();
		String host = "127." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254)) + "." + (1 + random.nextInt(254));
		ServerAddress stored = new ServerAddress();
		set(stored, "host", host);
		set(stored, "enabled", true);
		PrefsStore prefs = new PrefsStore(context.getFilesDir());
		prefs.putValue("StatusMonitorSettings", stored);
		prefs.flush();

		AppDriver driver = AppDriver.start();
		try {
			driver.awaitStarted();
			assertEquals(ServiceState.STARTED, driver.service().getState());
			String base = "http://" + host + ":" + app.AppContexts.getInstance().getSettings().getServerAddress().getPort();
			assertTrue(read(base + "/", "text/html").contains("/lanladex-status-header.png"));
			assertTrue(read(base + "/default.css", "text/css").contains("body"));
			assertTrue(read(base + "/logging.css", "text/css").contains("log"));
			assertTrue(read(base + "/lanladexHttpLoader.js", "application/javascript").contains("function"));
			assertTrue(read(base + "/lanladex-favicon.ico", "image/x-icon").length() > 0);
			assertTrue(read(base + "/lanladex-status-header.png", "image/png").startsWith("\u0089PNG"));
		} finally {
			driver.stop();
		}
	}

	private static void set(ServerAddress address, String name, Object value) throws Exception {
		Field field = ServerAddress.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(address, value);
	}

	private static String read(String url, String type) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, connection.getResponseCode());
		assertEquals(type, connection.getContentType());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}
}
