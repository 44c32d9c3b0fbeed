package com.lanladex.roof.nas_network;

/**
 * A network interface of a device and its address settings.
 */
public class NetworkInterface {

	public int id;
	public String name;
	public boolean dhcp;
	public String address;
	public String netmask;
	public String gateway;
	public ConnectionStatus status;

	public NetworkInterface() {
	}
}
