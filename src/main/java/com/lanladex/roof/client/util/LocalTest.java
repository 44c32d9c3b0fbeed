/*
 * Connects to a device on the local network at a fixed address, authenticating with a certificate
 * and key read from user.cert and user.pk, then calls several device services. Capabilities
 * receives the executor, client factory, device connection, capability factories and
 * authentication provider before reconnect, and the services are fetched from it only afterwards.
 * Results are discarded or printed; the last call runs asynchronously and waits up to 30 seconds.
 */
package com.lanladex.roof.client.util;

import com.lanladex.roof.capabilities.Capabilities;
import com.lanladex.roof.client.JavaRoofClientFactory;
import com.lanladex.roof.infos.IInfosInterface;
import com.lanladex.roof.infos.IVolumesFileIOInterface;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.Ordering;
import com.lanladex.roof.welcomexp.IWelcomeXpInterface;

import app.certificate.ByteBlob;
import app.crypto.PrivateKey;
import app.device3.DeviceConnection;

import futures.ListeningDecorator;
import futures.ScheduledListeningDecorator;
import futures.Futures;
import futures.ListeningExecutorService;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Some tests that perform basic operations requiring a device on the local network 
 *         
 */
public class LocalTest {
	/**
	 * Lombok's SneakyThrows lets checked exceptions, such as the IOException from readFile, leave
	 * main without a throws clause.
	 */
	@SneakyThrows
	public static void main(String[] args)
	{

		// The pool is used directly only if it implements ListeningExecutorService. Otherwise ScheduledExecutorService
		// instances get ScheduledListeningDecorator and all others get ListeningDecorator.
		final ListeningExecutorService executor;
		{
			ExecutorService temp = Executors.newCachedThreadPool();
			if (temp instanceof ListeningExecutorService)
				executor = (ListeningExecutorService) temp;
			else if (temp instanceof ScheduledExecutorService)
				executor = new ScheduledListeningDecorator((ScheduledExecutorService) temp);
			else
				executor = new ListeningDecorator(temp);
		}

		JavaRoofClientFactory clientFactory = new JavaRoofClientFactory();
		Capabilities c = new Capabilities();
		c.setAsyncExecutor(executor);
		c.setClientFactory(clientFactory);

		DeviceConnection connection = new DeviceConnection(null, null, null);
		// The connection and Capabilities share the same executor.
		connection.setExecutor(executor);
		c.setDeviceConnection(connection);

		c.setCapabilityFactories(Capabilities.createCapabilityFactories(clientFactory));

		// Paths are relative to the working directory, and the names user.cert and user.pk are
		// fixed whatever username CertExporter ran with.
		final ByteBlob certificate = new ByteBlob(readFile("user.cert"));
		PrivateKey key = new PrivateKey(readFile("user.pk"));
		c.setAuthenticationProvider(new StaticAuthenticationProvider(key, certificate));

		final InetAddress localAddress = InetAddress.getByName(System.getProperty("lanladex.localtest.address", "192.168.7.115"));
		{
			// The address is set before reconnect: the device's address on the local network, the
			// setting lanladex.localtest.address or else a fixed one.
			connection.setLocalAddress(localAddress);
			c.reconnect();
			// PrintingResultListener prints the capability collection when the future succeeds or
			// the stack trace when it fails.
			Futures.addCallback(c.getCapabilities(), new PrintingResultListener());
			IInfosInterface infosService = c.getInstance(IInfosInterface.class);
			infosService.get_infos();

			IWelcomeXpInterface welcomeService = c.getInstance(IWelcomeXpInterface.class);
			System.out.println(welcomeService.get_welcome_done());

			IVolumesFileIOInterface volService = c.getInstance(IVolumesFileIOInterface.class);
			volService.get_infos();

			ListInfo request = new ListInfo(-1, 0, Collections.<String, String> emptyMap(), new Ordering("", true));
			ISimpleSharingInterface sharingService = c.getInstance(ISimpleSharingInterface.class);
			sharingService.myShares(request);

			// checkedGet blocks for at most 30000 ms, that is 30 seconds, for the asynchronous
			// result.
			sharingService.myShares_async(request).checkedGet(30000, TimeUnit.MILLISECONDS);
		}
	}

	
	/**
	 * Reads the whole file into an array sized from its length and wraps it, so the buffer's
	 * position is 0 and its limit the file size.
	 */
	private static ByteBuffer readFile(String path) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] buf = new byte[(int) f.length()];
		fis.read(buf);

		fis.close();
		return ByteBuffer.wrap(buf);
	}
}
