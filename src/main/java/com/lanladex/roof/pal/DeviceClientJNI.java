/*
 * Wraps a native device client: the constructor passes a fixed host and port to native init,
 * createRelay and createDirect have native code fill a new RelaySession, and destroyIt releases
 * the native side.
 */
package com.lanladex.roof.pal;

import com.lanladex.device.DeviceId;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DeviceClientJNI {
	protected long clientPointer;

	/**
	 * Initialized before the constructor body runs, so init already sees it; a failed lookup
	 * becomes the constructor's UnknownHostException.
	 */
	InetAddress hostAddress = InetAddress.getByName("203.0.113.10");
	int hostPort = 50050;

	public void destroyIt() {
		disposeNative();
		clientPointer = 0;
	}

	private native void init(InetAddress hostAddress, int hostPort);

	private native void disposeNative();

	private native int createRelaySession(DeviceId deviceId,
			RelaySession outSession);

	private native int createDirectSession(DeviceId localDeviceId, RelaySession outSession);

	public DeviceClientJNI() throws UnknownHostException {
		init(hostAddress, hostPort);
	}

	public RelaySession createRelay(DeviceId deviceId) {
		RelaySession session = new RelaySession();
		int ret = createRelaySession(deviceId, session);
		// Any nonzero status throws with the code in the message, so a session is returned only
		// when the status is 0.
		if (ret != 0) {
			throw new RuntimeException("create relay session failed: " + ret);
		}
		return session;
	}

	public RelaySession createDirect(DeviceId localDeviceId) {
		RelaySession session = new RelaySession();
		int ret = createDirectSession(localDeviceId, session);
		if (ret != 0) {
			throw new RuntimeException("create direct session failed: " + ret);
		}
		return session;
	}
}
