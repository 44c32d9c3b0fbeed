/*
 * Opens a remote-access connection to one fixed device and maps its port 80 to a local address.
 * main installs the status provider, loads user.cert and user.pk, asks DeviceLocator for the
 * device's status and waits for the answer, then connects with the key and prints the mapped
 * address or an error. After a successful mapping the process sleeps before returning. initSession
 * builds a UserSession with fixed credentials through the same setup steps as CertExporter.
 */
package com.lanladex.roof.client.util;

import net.jalriro.address.SharedProxyClient;

import app.AppContexts;
import app.access.LoginName;
import app.certificate.ByteBlob;
import app.codec2.BufferFormatException;
import app.crypto.PrivateKey;
import app.domain.FeedbackException;
import app.domain.FirstMessageFactory;
import app.login.LoginTask;
import app.solrira.FileException;
import app.runtime.CacheTypeRegistry;
import app.session.SessionManager;
import app2.AppLifecycle;
import client.session.MessageRegistry;
import com.lanladex.device.CapabilityFactory;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceLocator;
import com.lanladex.device.StatusResult;
import config.DefaultSettings;
import protocol.InvalidFileNameException;
import session3.UserSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import com.lanladex.roof.discovery.DiscoveryManager;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;
import com.lanladex.roof.remoteaccess.RemoteAccessClientJNI;
import com.lanladex.roof.remoteaccess.RemoteAccessException;

public class RelayTest {

	public static void main(String[] args) throws RemoteAccessException, IOException, InterruptedException
	{
		// Registers LookupProvider, whose ServiceLookup answers Lookup and ByteSupplier requests
		// with LookupHandle and OsPlatformCode.
		initSystemSupport();

		DeviceId did = DeviceId.parse("00000000000000000000d02bb6a5898c-00000000604baae0");
		ByteBlob certificate = new ByteBlob(readFile("user.cert"));
		PrivateKey key = new PrivateKey(readFile("user.pk"));

		final DiscoveryManager manager = new DiscoveryManager();
	
		IRemoteAccessClient client = new RemoteAccessClientJNI(certificate);
		
		DeviceLocator codec = new DeviceLocator(SharedProxyClient.getInstance());
		StatusResult r = new StatusResult();
		codec.sendDeviceStatus(r, did);
		// Blocks on r so the status request finishes before connect runs.
		r.await();

		// Address (the setting lanladex.relaytest.address or else a fixed one) and port of the
		// device. connect reports failure by returning false.
		boolean connected = client.connect(InetAddress.getByName(System.getProperty("lanladex.relaytest.address", "192.168.7.142")), 39076, key);
		// On false only a message is printed and main returns without mapping any port.
		if (!connected) {
			System.out.println("connection error");
		} else {
			SocketAddress localAddress = client.mapRemotePortToLocalhost(80);
			System.out.println("local address: " + localAddress);

			// 1000000 ms is about 16.7 minutes, during which the process stays running.
			Thread.sleep(1000000);

		}
   
		
	}
	
	private static UserSession initSession(String[] args)
	        throws InvalidFileNameException, FeedbackException, IOException,
	        InterruptedException, FileException, BufferFormatException
	{
		DefaultSettings settings = new DefaultSettings(args);
		AppLifecycle.setGlobalSettings(settings);
	    
	    AppContexts.init(AppLifecycle.getInstance(), AppLifecycle.getGlobalSettings());
	    AppLifecycle.getInstance().markReady();
	    
	    com.lanladex.protocol2.formats.MessageFactory.register();
	    MessageRegistry.register();
	    CacheTypeRegistry.register();
	    app.domain.MessageFactory.register();
	    FirstMessageFactory.register();
	    CapabilityFactory.register();
	    SessionManager.createSession(AppContexts.getInstance(), AppLifecycle.getGlobalSettings());
		
		// Returns the session without closing it; the caller owns it.
		return new UserSession(AppContexts.getInstance(),
		        SessionManager.getPool(), new LoginTask(new LoginName("sampleuser"), "<password>"));
		
	}
	
	/**
	 * Same as LocalTest.readFile: the array is sized from the file length and wrapped with
	 * position 0.
	 */
	private static ByteBuffer readFile(String path) throws IOException {
		File f = new File(path);
		FileInputStream fis = new FileInputStream(f);
		byte[] buf = new byte[(int) f.length()];
		fis.read(buf);

		fis.close();
		return ByteBuffer.wrap(buf);
	}
	
	private static void initSystemSupport()
	{
		SessionManager.setStatusProvider(new LookupProvider());
	}

}
