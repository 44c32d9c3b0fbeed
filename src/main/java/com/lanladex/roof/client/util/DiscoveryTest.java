/*
 * Starts a discovery manager under this machine's local device ID and keeps the process alive.
 */
package com.lanladex.roof.client.util;

import com.lanladex.roof.client.discovery.JavaDiscoveryManager;

import java.net.UnknownHostException;

public class DiscoveryTest {	
	public static void main(String[] args) throws InterruptedException, UnknownHostException
	{		
		JavaDiscoveryManager dm = new JavaDiscoveryManager();
		dm.setOwnDeviceId(JavaDiscoveryManager.getLocalDeviceID());
		dm.start();
		
		// 100000000 ms is about 27.8 hours.
		Thread.sleep(100000000);
		
	}

}
