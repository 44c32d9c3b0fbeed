package com.lanladex.roof.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.certificate.ByteBlob;
import app.device3.RoofService;
import com.lanladex.android.AppDriver;
import com.lanladex.device.DeviceId;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.device.DeviceStandIn;
import standin.storage.DeviceKinds;

/**
 * CertExporter, run as its own program (it ends with System.exit) in a new empty folder, for an
 * account made in the app against the storage stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CertExporterTest extends AppDriver.Started {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheCertificateAndKeyOnEachRunAndRefusesAWrongPassword() throws Exception {
		assertNull(app.createAccount("carol", "carol@example.org", "Correct horse 1"));
		app.dashboard("carol", "Correct horse 1");
		// the device's own set-up registers the user's certificate: the account's devices element
		RoofService roof = new RoofService();
		roof.setModel(app.service().getAccount());
		roof.fetchDevices();
		File folder = tmp.newFolder();
		for (int run = 0; run < 2; run++) {
			String output = export(folder, "Correct horse 1", 0);
			assertFalse(output, output.contains("No factory found"));
			ByteBlob certificate = ByteBlob.read(ByteBuffer.wrap(Files.readAllBytes(new File(folder, "carol.cert").toPath())));
			assertTrue(certificate.getData().length > 0);
			assertTrue(new File(folder, "carol.pk").length() > 0);
		}
		localTestRunsWith(new File(folder, "carol.cert"), new File(folder, "carol.pk"));
		new File(folder, "carol.cert").delete();
		assertTrue(export(folder, "Wrong horse 1", 1).contains("The user name or password is wrong."));
		assertFalse(new File(folder, "carol.cert").exists());
	}

	/** LocalTest signs in to a device with the exported files, as user.cert and user.pk. */
	private void localTestRunsWith(File certificate, File key) throws Exception {
		File volume = tmp.newFolder("volume");
		tmp.newFolder("volume", "Public");
		DeviceStandIn device = new DeviceStandIn(new DeviceId(0, 1 + new Random().nextInt(1 << 30), 7), "Public", volume,
				InetAddress.getByName(System.getProperty("lanladex.server.proxy"))).start();
		device.setIssuerKey(DeviceKinds.issuer());
		Files.copy(certificate.toPath(), new File("user.cert").toPath());
		Files.copy(key.toPath(), new File("user.pk").toPath());
		System.setProperty("lanladex.localtest.address", device.getAddress().getHostAddress());
		try {
			LocalTest.main(new String[0]);
		} finally {
			System.clearProperty("lanladex.localtest.address");
			new File("user.cert").delete();
			new File("user.pk").delete();
			device.stop();
		}
	}

	/** Runs CertExporter in the folder with the app's stand-in settings; returns what it printed. */
	private static String export(File folder, String password, int exitCode) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("lanladex.")) {
				command.add("-D" + name + "=" + System.getProperty(name));
			}
		}
		command.add(CertExporter.class.getName());
		command.add("-username");
		command.add("carol");
		command.add("-password");
		command.add(password);
		File log = File.createTempFile("certexporter", ".log", folder.getParentFile());
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(2, TimeUnit.MINUTES)) {
			process.destroyForcibly().waitFor();
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertEquals(output, exitCode, process.exitValue());
		return output;
	}
}
