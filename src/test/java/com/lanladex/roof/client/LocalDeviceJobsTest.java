package com.lanladex.roof.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.device3.DeviceConnection;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.authentication.exceptions.AuthenticationErrorException;
import com.lanladex.roof.capabilities.Capabilities;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import com.lanladex.roof.client.discovery.JavaDiscoveryManager;
import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.exception.NetworkErrorException;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileIO;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.exceptions.NoNextException;
import com.lanladex.roof.infos.IInfosInterface;
import com.lanladex.roof.infos.IVolumesFileIOInterface;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.welcomexp.IWelcomeXpInterface;

import app.certificate.ByteBlob;
import com.lanladex.common.security.provider.CryptoUtils;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;
import app.crypto.PrivateKey;
import futures.ListeningDecorator;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import shares.ShareListerProxy;
import standin.device.DeviceStandIn;
import standin.storage.DeviceKinds;

/**
 * The storage device jobs that need no storage service, against the device stand-in on its own
 * random loopback address.
 */
public class LocalDeviceJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DeviceStandIn device;

	/**
	 * A device whose volume holds one share, Public, with one file, on a random 127.x.y.z.
	 */
	@Before
	public void startDevice() throws Exception {
		Random r = new Random();
		InetAddress address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + r.nextInt(254)),
				(byte) (1 + r.nextInt(254)), (byte) (1 + r.nextInt(254)) });
		File volume = tmp.newFolder("volume");
		Files.write(tmp.newFolder("volume", "Public").toPath().resolve("hello.txt"), "hello from the device".getBytes("UTF-8"));
		device = new DeviceStandIn(new DeviceId(0, r.nextLong() & 0xffffffffffffL | 1, r.nextLong()), "Public",
				volume, address).start();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	@Test
	public void discoveryListsTheDeviceAtItsAddressAndDropsItWhenItLeaves() throws Exception {
		JavaDiscoveryManager discovery = new JavaDiscoveryManager();
		discovery.setOwnDeviceId(JavaDiscoveryManager.getLocalDeviceID());
		discovery.start();
		try {
			Device found = null;
			for (int i = 0; i < 100 && found == null; i++) {
				Thread.sleep(100);
				for (Device d : discovery.listDevices()) {
					if (d.getDeviceId().equals(device.getDeviceId())) {
						found = d;
					}
				}
			}
			assertEquals("Public", found.getName());
			assertArrayEquals(new InetAddress[] { device.getAddress() }, discovery.getHost(found).getHostIPs());
			device.stop();
			for (int i = 0; i < 50 && discovery.hasDevice(device.getDeviceId()); i++) {
				Thread.sleep(100);
			}
			assertFalse(discovery.hasDevice(device.getDeviceId()));
			device.start();
		} finally {
			discovery.shutdown();
		}
	}

	private final ListeningDecorator executor = new ListeningDecorator(Executors.newCachedThreadPool());
	/** Every RPC connection the factory made, the newest last. */
	private final List<IRpcConnection> made = new CopyOnWriteArrayList<IRpcConnection>();
	private final JavaRoofClientFactory factory = new JavaRoofClientFactory() {
		@Override
		public IRpcConnection createRpcConnection() {
			IRpcConnection connection = super.createRpcConnection();
			made.add(connection);
			return connection;
		}
	};
	private final Capabilities capabilities = new Capabilities();
	private final List<RoofException> connectionErrors = new CopyOnWriteArrayList<RoofException>();

	/**
	 * Capabilities as LocalTest sets them up, signing in with the device's own account.
	 */
	private void connect() throws Exception {
		capabilities.setAsyncExecutor(executor);
		capabilities.setClientFactory(factory);
		DeviceConnection connection = new DeviceConnection(device.getDeviceId(), null, null);
		connection.setExecutor(executor);
		capabilities.setDeviceConnection(connection);
		capabilities.setCapabilityFactories(Capabilities.createCapabilityFactories(factory));
		capabilities.setConnectionListener(connectionErrors::add);
		capabilities.setAuthenticationProvider(new IAuthenticationProvider() {
			public String getUsername() {
				return "admin";
			}

			public String getPassword() {
				return "admin";
			}

			public PrivateKey getUserPrivateKey() {
				return null;
			}

			public ByteBlob getUserCertificate() {
				return null;
			}
		});
		connection.setLocalAddress(device.getAddress());
		capabilities.reconnect().checkedGet();
	}

	@After
	public void disconnect() {
		if (capabilities.getAsyncExecutor() != null) {
			capabilities.dispose();
		}
		factory.dispose();
	}

	@Test
	public void aClosedConnectionFailsCallsAtOnceAndIsReported() throws Exception {
		connect();
		IInfosInterface infos = capabilities.getInstance(IInfosInterface.class);
		infos.get_infos();
		device.stop();
		long start = System.currentTimeMillis();
		try {
			infos.get_infos();
			fail();
		} catch (NetworkErrorException expected) {
		}
		assertTrue(System.currentTimeMillis() - start < 10000);
		assertTrue(connectionErrors.get(connectionErrors.size() - 1) instanceof NetworkErrorException);
		// nothing listens any more: signing in again fails after the retries, and stays failed
		try {
			capabilities.reconnect().checkedGet();
			fail();
		} catch (AuthenticationErrorException expected) {
		}
		assertTrue(System.currentTimeMillis() - start < 30000);
		assertFalse(capabilities.isConnected());
		device.start();
	}

	@Test
	public void aRefusedSignInOnReconnectClosesTheNewConnection() throws Exception {
		connect();
		device.setAccount("admin", "changed");
		try {
			capabilities.reconnect().checkedGet();
			fail();
		} catch (AuthenticationErrorException expected) {
		}
		try {
			made.get(made.size() - 1).getCapabilities();
			fail();
		} catch (RoofException expected) {
		}
	}

	/**
	 * From outside the device's network: the tunnel to its remote-access port, the RPC port
	 * mapped through the muxer, and certificate login with a certificate that the storage
	 * service issued; one it did not issue gets no tunnel.
	 */
	@Test
	public void remoteAccessReachesTheDeviceAndSignsInWithTheUsersCertificate() throws Exception {
		device.setIssuerKey(DeviceKinds.issuer());
		app.crypto.KeyPair user = new app.crypto.KeyPair();
		java.security.PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(CryptoUtils.encodePublicKey(user.publicKey.getKey())));
		ByteBlob certificate = new ByteBlob(DeviceKinds.issue("nasowner", key));
		InetSocketAddress remote = device.getRemoteAddress();
		IRemoteAccessClient client = factory.createRemoteAccessClient(certificate);
		assertTrue(client.connect(remote.getAddress(), remote.getPort(), user.privateKey));
		IRpcConnection rpc = factory.createRpcConnection();
		rpc.connect(client.mapRemotePortToInternalAddress(Capabilities.RPC_PORT), 5000);
		assertTrue(rpc.certAuthenticate(certificate, user.privateKey));
		assertTrue(rpc.getCapabilities().contains("com.lacie.system.fileio.v0"));
		client.dispose();

		device.setIssuerKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.getEncoded())));
		assertFalse(factory.createRemoteAccessClient(certificate).connect(remote.getAddress(), remote.getPort(),
				user.privateKey));
	}

	/**
	 * Data sent through a mapped port whose connect the device never answers (nothing listens on
	 * port 1) is let go when remote access closes.
	 */
	@Test
	public void closingRemoteAccessLetsGoOfDataWaitingForItsConnect() throws Exception {
		device.setIssuerKey(DeviceKinds.issuer());
		app.crypto.KeyPair user = new app.crypto.KeyPair();
		ByteBlob certificate = new ByteBlob(DeviceKinds.issue("nasowner", KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(CryptoUtils.encodePublicKey(user.publicKey.getKey())))));
		InetSocketAddress remote = device.getRemoteAddress();
		IRemoteAccessClient client = factory.createRemoteAccessClient(certificate);
		assertTrue(client.connect(remote.getAddress(), remote.getPort(), user.privateKey));
		IRpcConnection rpc = factory.createRpcConnection();
		rpc.connect(client.mapRemotePortToInternalAddress(1), 5000);
		Thread caller = new Thread(() -> {
			try {
				rpc.getCapabilities();
			} catch (RoofException expected) {
			}
		});
		caller.start();
		for (int i = 0; i < 100 && caller.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(50);
		}
		client.dispose();
		caller.join(10000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void connectSignInReadInfosSharesAndAFile() throws Exception {
		connect();
		{
			assertTrue(capabilities.isConnected());
			assertTrue(capabilities.isAuthenticated());
			assertTrue(capabilities.hasCapability("com.lacie.system.fileio.v0.impl.v1", true).checkedGet());
			assertEquals(device.getDeviceId().toString(),
					capabilities.getInstance(IInfosInterface.class).get_infos().getRegistration_id());
			assertTrue(capabilities.getInstance(IWelcomeXpInterface.class).get_welcome_done());
			String volume = capabilities.getInstance(IVolumesFileIOInterface.class).get_infos().get(0).getUri();
			assertEquals("Public", capabilities.getInstance(ISimpleSharingInterface.class)
					.myShares(ShareListerProxy.defaultListInfo()).get(0).getShare().getName());

			FileIO files = new FileIO();
			files.setInvoker(factory.createInvoker());
			files.setAsyncExecutor(executor);
			files.setCapabilities(capabilities);
			files.instantiate(capabilities.getRpcConnection());
			String root = files.resolveURI(volume + "/Public");
			assertEquals("Public", files.getAttributes(root).getName());
			int listing = files.enumerateChildren(root);
			List<FileAttributes> children = files.getNextChildrenWithAttributes(listing, 10);
			try {
				files.getNextChildrenWithAttributes(listing, 10);
			} catch (NoNextException end) {
				files.closeEnumeration(listing);
			}
			assertEquals("hello.txt", children.get(0).getName());
			int handle = files.open(children.get(0).getId(), ModeOpen.READ);
			ByteBuffer buffer = ByteBuffer.allocate(100);
			files.read(handle, 0, 100, 0, buffer);
			files.close(handle);
			byte[] read = new byte[buffer.remaining()];
			buffer.get(read);
			assertEquals("hello from the device", new String(read, "UTF-8"));
		}
	}
}
