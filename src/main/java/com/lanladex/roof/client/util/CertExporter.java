/*
 * Logs in with a username and password read from the settings, then writes the account's state
 * blob and private key to <username>.cert and <username>.pk in the working directory and exits.
 * main does this inline on a fresh instance; export repeats the same steps as an instance method,
 * and init repeats only the setup up to building the DeviceModule. Each path installs the settings
 * globally first, because both the credentials and AppContexts.init read them back through
 * AppLifecycle.getGlobalSettings. The registrations and session creation run in the same order in
 * all three before the UserSession is built with the LoginTask.
 */
package com.lanladex.roof.client.util;

import account.AccountSession;
import app.AppContexts;
import app.access.LoginName;
import app.certificate.ByteBlob;
import app.codec2.BufferFormatException;
import app.crypto.PrivateKey;
import app.device3.DeviceModule;
import app.domain.DomainApplication;
import app.domain.FeedbackException;
import app.domain.FirstMessageFactory;
import app.error.FlaggedException;
import app.login.LoginTask;
import app.solrira.FileException;
import app.runtime.CacheTypeRegistry;
import app.session.SessionManager;
import app2.AppLifecycle;
import client.session.MessageRegistry;
import com.lanladex.device.CapabilityFactory;
import com.lanladex.roof.client.JavaRoofClientFactory;
import config.DefaultSettings;
import protocol.InvalidFileNameException;
import session3.UserSession;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class CertExporter {
	/**
	 * Credentials from the username and password settings; username also names both output files.
	 */
	String username;
	String password;
	/**
	 * Built from the session; its controller leads to the account's devices node.
	 */
	DeviceModule client;
	UserSession session;

	private void init(String[] args)
	        throws InvalidFileNameException, FeedbackException, IOException,
	        InterruptedException, FileException, BufferFormatException
	{
		DefaultSettings settings = new DefaultSettings(args);
		AppLifecycle.setGlobalSettings(settings);
		 username = AppLifecycle.getGlobalSettings().getSetting("username");
		 this.password = AppLifecycle.getGlobalSettings().getSetting("password");

		AppContexts.init(AppLifecycle.getInstance(), AppLifecycle.getGlobalSettings());
        AppLifecycle.getInstance().markReady();
        
		com.lanladex.protocol2.formats.MessageFactory.register();
		MessageRegistry.register();
		CacheTypeRegistry.register();
		app.domain.MessageFactory.register();
		FirstMessageFactory.register();
		CapabilityFactory.register();
		SessionManager.createSession(AppContexts.getInstance(), AppLifecycle.getGlobalSettings());

		this.session = new UserSession(AppContexts.getInstance(),
		        DomainApplication.getPool(), new LoginTask(new LoginName(username), password));
		client = new DeviceModule(session, new JavaRoofClientFactory());
	}
	
	private void export(String[] args) throws InvalidFileNameException,
	FeedbackException, FlaggedException,
	IOException, InterruptedException, FileException, BufferFormatException
	{
		DefaultSettings settings = new DefaultSettings(args);
		AppLifecycle.setGlobalSettings(settings);
		 username = AppLifecycle.getGlobalSettings().getSetting("username");
		 this.password = AppLifecycle.getGlobalSettings().getSetting("password");
		AppContexts.init(AppLifecycle.getInstance(), AppLifecycle.getGlobalSettings());
		AppLifecycle.getInstance().markReady();
        
		com.lanladex.protocol2.formats.MessageFactory.register();
		MessageRegistry.register();
		CacheTypeRegistry.register();
		app.domain.MessageFactory.register();
		FirstMessageFactory.register();
		CapabilityFactory.register();
		SessionManager.createSession(AppContexts.getInstance(), AppLifecycle.getGlobalSettings());
		this.session = new UserSession(AppContexts.getInstance(),
				DomainApplication.getPool(), new LoginTask(new LoginName(username), password));
		client = new DeviceModule(session, new JavaRoofClientFactory());
		
		// The devices node supplies both the state blob and the private key through getItemPath.
		AccountSession accountSession = client.controller.getSettings().getDevicesNode();
		accountSession.getFirstChild();
		ByteBlob b = accountSession.getItemPath().getState();
		FileOutputStream cert = new FileOutputStream(username + ".cert");
		// One 10000-byte buffer serves both outputs, so each serialized form has to fit in it.
		ByteBuffer buf = ByteBuffer.allocate(10000);
		b.write(buf);
		// Writes only bytes 0 up to position, which is how much b.write added, not the whole
		// 10000-byte array.
		cert.write(buf.array(), 0, buf.position());
		cert.close();

		PrivateKey privateKey = accountSession.getItemPath().getConfig();
		FileOutputStream privKey = new FileOutputStream(username + ".pk");
		// clear resets the position to 0, so the key overwrites the certificate bytes and position
		// again marks exactly its length.
		buf.clear();
		privateKey.writeTo(buf);
		privKey.write(buf.array(), 0, buf.position());
		privKey.close();
		
		// The session is closed before System.exit, which ends the JVM even if other non-daemon
		// threads are still running.
		session.close();
		
		AppLifecycle.initialize();
		System.exit(0);
	}


	public static void main(String[] args) 
    throws InvalidFileNameException, FeedbackException, FlaggedException,
    IOException, InterruptedException, FileException, BufferFormatException
{
	// Does the same as export, with the fields set on ce instead of this.
	CertExporter ce = new CertExporter();
	AppLifecycle.setGlobalSettings(new DefaultSettings(args));
	 ce.username = AppLifecycle.getGlobalSettings().getSetting("username");
	 ce.password = AppLifecycle.getGlobalSettings().getSetting("password");
	AppContexts.init(AppLifecycle.getInstance(), AppLifecycle.getGlobalSettings());
	AppLifecycle.getInstance().markReady();
    
	com.lanladex.protocol2.formats.MessageFactory.register();
	MessageRegistry.register();
	CacheTypeRegistry.register();
	app.domain.MessageFactory.register();
	FirstMessageFactory.register();
	CapabilityFactory.register();
	SessionManager.createSession(AppContexts.getInstance(), AppLifecycle.getGlobalSettings());

	ce.session = new UserSession(AppContexts.getInstance(),
	        DomainApplication.getPool(), new LoginTask(new LoginName(ce.username), ce.password));
	ce.client = new DeviceModule(ce.session, new JavaRoofClientFactory());
	
	AccountSession accountSession = ce.client.controller.getSettings().getDevicesNode();
	accountSession.getFirstChild();
	
	ByteBlob b = accountSession.getItemPath().getState();
	
	FileOutputStream cert = new FileOutputStream(ce.username + ".cert");
	ByteBuffer buf = ByteBuffer.allocate(10000);
	b.write(buf);
	// The whole serialized form, header included, as LocalTest and RelayTest read it back.
	cert.write(buf.array(), 0, buf.position());
	cert.close();

	PrivateKey privateKey = accountSession.getItemPath().getConfig();
	FileOutputStream privKey = new FileOutputStream(ce.username + ".pk");
	// Reset before reusing the buffer for the key, as in export.
	buf.clear();
	privateKey.writeTo(buf);
	privKey.write(buf.array(), 0, buf.position());
	privKey.close();
	
	ce.session.close();
	
	AppLifecycle.initialize();
	// Exit status 0 reports success; reached only if no step above threw.
	System.exit(0);
}
}
