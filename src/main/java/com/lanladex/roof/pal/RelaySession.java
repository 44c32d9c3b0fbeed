/*
 * Holds a relay host address, port and session id filled in through init; isInitialised reports
 * whether the host resolved.
 */
package com.lanladex.roof.pal;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RelaySession {
	InetAddress hostAddress;
	int hostPort;
	long sessionId;

	public RelaySession() {
	}

	public void init(String host, int port, long id) {
		try {
			this.hostAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			this.hostAddress = null;
		}
		this.hostPort = port;
		this.sessionId = id;
	}

	public boolean isInitialised() {
		return hostAddress != null;
	}

	public String toString() {
		return sessionId + " > " + hostAddress.toString() + ":" + hostPort;
	}

	public InetAddress getHostAddress() {
		return hostAddress;
	}

	public int getHostPort() {
		return hostPort;
	}
	
	public long getSessionID() {
		return sessionId;
	}
	
}
