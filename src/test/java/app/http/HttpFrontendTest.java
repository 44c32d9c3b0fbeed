package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.items.RegistryItem;
import app.registry.DefaultRegistry;
import org.junit.Test;
import settings.ServerAddress;

/**
 * The status frontend on this machine (the settings' 127.0.0.1): the status page lists the
 * registry's items, and a path nothing answers is not found.
 */
public class HttpFrontendTest {

	private static String get(int port, String path, int expectedStatus) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		assertEquals(expectedStatus, connection.getResponseCode());
		try (InputStream in = expectedStatus < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8.name());
		}
	}

	@Test
	public void statusPageListsTheRegistryAndUnknownPathsAreNotFound() throws Exception {
		DefaultRegistry.getInstance().add(new RegistryItem() {
			@Override
			public String getTitle() {
				return "Probe";
			}

			@Override
			public String getText() {
				return "probe text";
			}
		});
		ServerAddress address = new ServerAddress();
		try (ServerSocket free = new ServerSocket(0)) {
			address.setPort(free.getLocalPort());
		}
		HttpFrontend.start(address);
		int port = address.getPort();

		String status = get(port, "/status", 200);
		assertTrue(status, status.contains("<h2>Probe</h2><p>probe text</p>"));
		assertTrue(get(port, "/no/such/page", 404).contains("/no/such/page"));
	}
}
