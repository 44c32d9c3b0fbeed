package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidLoggerFactoryTest {

	@Test
	public void longNamesAreShortenedToAnAndroidTagAndShareOneLogger() {
		Logger logger = LoggerFactory.getLogger("com.example.app.network.HttpClient");
		assertEquals("c*.e*.a*.n*.HttpClient", logger.getName());
		assertSame(logger, LoggerFactory.getLogger("com.example.app.network.HttpClient"));
		assertEquals("abcdefghijklmnopqrstuv*", LoggerFactory.getLogger("abcdefghijklmnopqrstuvwxyz").getName());
	}

	@Test
	public void warningsReachTheAndroidLogWithTheirArguments() {
		ShadowLog.clear();
		LoggerFactory.getLogger("short.Tag").warn("slot {} of {}", 3, 7);
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("short.Tag");
		assertEquals(1, items.size());
		assertEquals("slot 3 of 7", items.get(0).msg);
	}
}
