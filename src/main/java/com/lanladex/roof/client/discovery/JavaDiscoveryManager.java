package com.lanladex.roof.client.discovery;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.client.discovery.messages.DeviceInfo;
import com.lanladex.roof.client.discovery.messages.HostId;
import com.lanladex.roof.discovery.Device;
import com.lanladex.roof.discovery.DiscoveryManager;
import com.lanladex.roof.discovery.Host;
import com.lanladex.roof.discovery.IDiscoveryClient;
import com.lanladex.roof.discovery.IDiscoveryManager;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.socket.DatagramChannel;
import device.DeviceType;
import flags.Flags;
import futures.Futures;
import futures.ListenableFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import sys.WeakListenerSet;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implementation of the {@link IDiscoveryManager} interface.
 */
public class JavaDiscoveryManager implements IDiscoveryManager {
	
	private static final Logger log = LoggerFactory.getLogger(JavaDiscoveryManager.class);
	
	/** The default bind address: any address, on the discovery port. */
	final InetSocketAddress bindAddress;
	
	/** <code>true</code> iff this is a Windows host. */
	static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
	
	/** The name of this host. */
	private String hostname;
	
	/** The device id of this manager's device. */
	private DeviceId ownDeviceId;

	/** Map that contains the discovered hosts. */
	private HashMap<DeviceId, DiscoveryHost> hosts;

	/** Map that contains the discovered devices. */
	private HashMap<DeviceId, DiscoveryDevice> devices;

	/** The scheduled executor service used to schedule tasks. */
	private ScheduledExecutorService scheduledExecutor;
	
	/** The worker executor. */
	private ExecutorService workerExecutor;

	/** Listeners for discovery events. */
	private WeakListenerSet<IDiscoveryClient> listeners;

	/** <code>true</code> iff the first hosts discovery is done. */
	private boolean firstDiscoveryDone;
	
	/** The multicast address. */
	private InetSocketAddress multicastAddr;

	/** The Discovery Handler. */
	DiscoveryHandler handler;
	
	/**
	 * Builds the host id from the first 6-byte MAC of a non-loopback, non-virtual interface. If
	 * none is found, or the MAC has another length, the id is random and differs on every call.
	 */
	public static DeviceId getLocalDeviceID() {
		byte[] mac = null;
		try {
			// iterate over the interfaces till a non-loopback, non-virtual one yields a MAC address
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			
			while (nis != null && nis.hasMoreElements()) {
				// The search stops at the first non-null MAC. An eligible interface that returns
				// null does not end the search.
				if (mac != null) {
					break;
				}
				NetworkInterface ni = nis.nextElement();
				if (!ni.isLoopback() && !ni.isVirtual()) {
					mac = ni.getHardwareAddress();
				}
			}
			
		} catch (SocketException e) {
			log.warn("could not get MAC address", e);
		} catch (Error e) {
			log.warn("could not get MAC address", e);
		}
		
		// Only a 6-byte MAC is used; any other length falls back to the random id.
		if (mac != null && mac.length == 6) {
            final long hostId = HostId.extract6ByteLong(mac, 0);
			return new DeviceId(0,hostId,0);
		} else {
	        // random id if mac is not available
			return new DeviceId(0,new Random().nextLong(),0);
		}
	}
	
	/**
	 * Creates a discovery manager.
	 * 
	 * @throws UnknownHostException
	 *             is thrown if resolving the multicast address fails.
	 */
	public JavaDiscoveryManager() throws UnknownHostException {
		hosts = new HashMap<DeviceId, DiscoveryHost>();
		devices = new HashMap<DeviceId, DiscoveryDevice>();
		scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		workerExecutor = Executors.newCachedThreadPool();		
		listeners = new WeakListenerSet<IDiscoveryClient>();
		firstDiscoveryDone = false;
		// The group port matches bindAddress, so every channel bound below receives the group
		// traffic. The port is the setting lanladex.discovery.port, 4448 by default.
		bindAddress = new InetSocketAddress(Integer.getInteger("lanladex.discovery.port", DiscoveryManager.DISCOVERY_PORT));
		multicastAddr = new InetSocketAddress(InetAddress.getByName("224.0.0.1"), bindAddress.getPort());
		
		// get local hostname (or at least something that looks like it)
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// fall back on manufactured host name
			hostname = getLocalDeviceID().toHexString().substring(16, 32);
		}
	}

	
	/**
	 * Updates the lists of hosts and devices.
	 * 
	 * @param newHosts
	 *            is the list of hosts.
	 */
	final void updateHosts(Collection<DiscoveryHost> newHosts) {
		log.debug("updating hosts {}", newHosts);
		
		synchronized (hosts) {
			// Keys still left in this copy after the loop are the hosts that vanished.
			HashSet<DeviceId> old = new HashSet<DeviceId>(hosts.keySet());

			// add new and updated hosts
			for (DiscoveryHost newHost : newHosts) {
				DeviceId hostId = newHost.getHostId();
				DiscoveryHost oldHost = hosts.get(hostId);
				// The new object always replaces the stored one, even when nothing changed.
				hosts.put(hostId, newHost);

				if (oldHost == null) {
					// new host
					notifyListeners(DiscoveryEvent.HOST_APPEARED, newHost);
					synchronized (devices) {
						for (DiscoveryDevice d : newHost.getDevices()) {
							notifyListeners(DiscoveryEvent.DEVICE_APPEARED, d);						
							devices.put(d.getDeviceId(), d);
						}
					}
				} else {
					// old Host
					old.remove(hostId);
					updateHost(oldHost, newHost);
				}
			}
			
			// remove old hosts
			for (DeviceId removedHost : old) {
				DiscoveryHost host = hosts.remove(removedHost);
				hostRemoved(host);
			}
			
			// The flag is set on the first call whatever the result, so NO_DEVICE_FOUND fires at
			// most once.
			boolean notifyIfEmpty = !firstDiscoveryDone;
			firstDiscoveryDone = true;
			if (notifyIfEmpty && hosts.isEmpty()) {
				notifyListeners(DiscoveryEvent.NO_DEVICE_FOUND, null);
				
			}
		}
	}

	/**
	 * Updates the properties of a DiscoveryHost and the devices it has.
	 * 
	 * @param oldHost
	 *            the old host that will be updated
	 * @param newHost
	 *            the new host whose properties will be copied to the old host.
	 */
	private void updateHost(DiscoveryHost oldHost, DiscoveryHost newHost) {
		// see if addresses changed and notify addressChanged
		if (!(new HashSet<InetAddress>(oldHost.getAddresses())
				.equals(new HashSet<InetAddress>(newHost.getAddresses())))) {
			notifyListeners(DiscoveryEvent.HOST_UPDATED, newHost);			
		}
		
		// look for new/updated/unchanged devices
		ArrayList<DiscoveryDevice> oldDevices = new ArrayList<DiscoveryDevice>(oldHost.getDevices());
		synchronized (devices) {
			
			for (DiscoveryDevice newDevice : newHost.getDevices()) {
				// Matching relies on DiscoveryDevice.equals. Matched entries are removed, so
				// whatever remains afterwards has disappeared.
				int oldIdx = oldDevices.indexOf(newDevice);
				if (oldIdx >= 0) {
					// does exist and has the same device id
					Device oldDevice = oldDevices.remove(oldIdx);
					// check if name or type changed
					if (!(oldDevice.getName().equals(newDevice.getName())
							&& oldDevice.getType().equals(newDevice.getType()))) {
						notifyListeners(DiscoveryEvent.DEVICE_UPDATED, newDevice);
						
					}
				} else {
					// does not exist --> appeared
					notifyListeners(DiscoveryEvent.DEVICE_APPEARED, newDevice);
				}
				// This stores the newest object whether it appeared, changed or stayed the same.
				devices.put(newDevice.getDeviceId(), newDevice);				
			}
			
			// look for missing devices
			for (DiscoveryDevice d : oldDevices) {
				devices.remove(d.getDeviceId());
				notifyListeners(DiscoveryEvent.DEVICE_DISAPPEARED, d);
			}
		}
	}

	/**
	 * Deal with a host that is to be removed.
	 * 
	 * @param hostId
	 *            the id of the host that is removed.
	 */
	final void removeHost(HostId hostId) {
		synchronized (hosts) {
			// An unknown id is a no-op and sends no events.
			DiscoveryHost host = hosts.remove(hostId.toDeviceId());
			if (host != null) {
				hostRemoved(host);			
			}
		}
	}

	/**
	 * This code must ONLY be called in synchronized (hosts) context!
	 * 
	 * @param host
	 *            the host that was removed.
	 */
	private void hostRemoved(DiscoveryHost host) {
		notifyListeners(DiscoveryEvent.HOST_DISAPPEARED, host);
		// notify devices disappeared
		synchronized (devices) {
			for (Device d : host.getDevices()) {
				devices.remove(d.getDeviceId());
				notifyListeners(DiscoveryEvent.DEVICE_DISAPPEARED, d);
			}
		}
	}

	/**
	 * Dispatches a discovery event to all listeners.
	 * 
	 * @param event
	 *            is the type of the event.
	 * @param data			The information used in the event
	 */
	private void notifyListeners(DiscoveryEvent event, Object data) {
		log.debug("{} {}", event, data);
	
		listeners.dispatch(new DiscoveryEventNotifier(this, event, data));
	}
		

	/**
	 * Bind to any channel.
	 */
	public void start() {

		ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(new OioDatagramChannelFactory(workerExecutor));

		bootstrap.setOption("broadcast", true);
		bootstrap.setOption("reuseAddress", true);

		HeapChannelBufferFactory p = new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN);
		bootstrap.setOption("bufferFactory", p);
		bootstrap.setOption("receiveBufferSize", 32*1024L);

		handler = new DiscoveryHandler();
		// handler needs to have backlink to discovery manger
		handler.setJavaDiscoveryManager(this);
		handler.setExecutor(scheduledExecutor);
		// This is whatever setOwnDeviceId stored. If it was never called, null goes here and into
		// the DeviceInfo below.
		handler.setDeviceId(ownDeviceId);
		
		ArrayList<DeviceInfo> l =  new ArrayList<DeviceInfo>(1);
		l.add(new DeviceInfo(DeviceType.PC,hostname,ownDeviceId));
		handler.setLocalDevices(l);
		handler.setSendAddress(multicastAddr);
		
		bootstrap.setPipelineFactory(new DiscoveryPipelineFactory(this));
		
		try {
			// search and bind to multicast addresses
			boolean hasBound = false;

			try {
				// linkaddress
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface ni = en.nextElement();
		
					// Only interfaces that are up, multicast-capable and physical get their own
					// channel.
					if (ni.isUp() && ni.supportsMulticast() && !ni.isLoopback() && !ni.isPointToPoint()
							&& !ni.isVirtual()) {
						InetSocketAddress ad = bindAddress;

						Inet4Address ip4Addr = null;
						// On Windows the channel binds to the interface's first IPv4 address;
						// without one, the null address gives the wildcard. In slowMode it stays
						// on the wildcard, and interfaces lacking IPv4 are skipped.
						if (isWindows || Flags.slowMode) {
							// bind to first IPv4 address of the NetworkInterface
							ip4Addr = findInet4Address(ni);
							if (Flags.slowMode && ip4Addr == null) {
								log.debug("ignoring interface {}", ni);
								continue;
							}
							if (!Flags.slowMode) {
								ad = new InetSocketAddress(ip4Addr, bindAddress.getPort());
							}
						}

						log.debug("adding channel for interface {}, bind address {}", 
								ni, ad);

						// There is one channel per interface, each joining the group on that
						// interface. reuseAddress lets them share port 4448.
						DatagramChannel channel = (DatagramChannel) bootstrap.bind(ad);
						try {
							channel.joinGroup(multicastAddr, ni).await();
							handler.addChannel(channel);
							hasBound = true;
						} catch (IllegalStateException e) {
							// Outside slowMode a failed join aborts start() entirely.
							if (!Flags.slowMode) {
								throw e;
							}
							log.debug("Ignored IllegalStateException.", e);
							channel.close();
						}
					}
				}
			} catch (SocketException e) {
				log.warn("failed to enumerate network interfaces", e);
			} catch (Error e) {
				log.warn("failed to enumerate network interfaces", e);
			}

			// If no interface channel joined, a single wildcard channel joins the group on the
			// default interface.
			if (!hasBound) {
				log.info("no suitable network interface found, adding fallback with wildcard address");
				DatagramChannel channel = (DatagramChannel) bootstrap.bind(bindAddress);
				try {
					channel.joinGroup(multicastAddr.getAddress()).await();
					handler.addChannel(channel);
				} catch (IllegalStateException e) {
					if (!Flags.slowMode) {
						throw e;
					}
					log.debug("Ignored IllegalStateException.", e);
					channel.close();
					// In slowMode a failed fallback leaves start() without sending an
					// announcement.
					return;
				}
			}
			// The announcement goes out only after every channel has been added.
			handler.sendAnnounceMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the first IPv4 address of the interface, or null if it has none.
	 */
	private Inet4Address findInet4Address(NetworkInterface ni) {
		Inet4Address ip4Addr = null;
		for (Enumeration<InetAddress> en = ni.getInetAddresses(); en.hasMoreElements();) {
			InetAddress inetAddr = en.nextElement();
			if (inetAddr instanceof Inet4Address) {
				ip4Addr = (Inet4Address) inetAddr;
				break;
			}
		}
		return ip4Addr;
	}

	@Override
	public boolean isRunning() {
		// The executor is never recreated, so after shutdown() this stays false even across
		// restart().
		return !scheduledExecutor.isShutdown();
	}

	@Override
	public void removeClient(IDiscoveryClient client) {
		listeners.remove(client);
	}

	@Override
	public void addClient(IDiscoveryClient client) {
		listeners.add(client);
	}

	@Override
	public void restart() {
		log.debug("");
		try {
			// This needs a prior start(). It waits for the old channels to detach before start()
			// rebinds port 4448 with a new handler.
			handler.detachChannels().await();
			start();
		} catch (InterruptedException e) {
			log.debug("");
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public ListenableFuture<Void> shutdown() {
		// The returned future is already complete. It does not wait for worker threads to finish.
		scheduledExecutor.shutdownNow();
		if (handler != null) {
			handler.shutdown();
		}
		workerExecutor.shutdown();
		
		return Futures.immediateVoidFuture();
	}

	@Override
	public Device[] listDevices() {
		synchronized (devices) {
			// Returns a snapshot; later discovery changes do not affect the array.
			return devices.values().toArray(new Device[devices.size()]);
		}
	}
	
	@Override
	public boolean hasDevice(DeviceId deviceId) {
		synchronized (devices) {
			return devices.containsKey(deviceId);
		}
	}

	@Override
	public Host[] listHosts() {
		synchronized (hosts) {
			return hosts.values().toArray(new Host[hosts.size()]);
		}
	}
	
	@Override
	public boolean hasHost(DeviceId hostId) {
		synchronized (hosts) {
			return hosts.containsKey(hostId);
		}
	}

	@Override
	public Host getHost(Device device) {
		// The device must be a DiscoveryDevice, or this throws ClassCastException.
		return ((DiscoveryDevice)device).getHost();
	}
	
	public void setOwnDeviceId(DeviceId ownDeviceId) {
		this.ownDeviceId = ownDeviceId;
	}
	
	@Override
	public boolean isFirstDiscoveryDone() {
		return firstDiscoveryDone;
	}
	
}
