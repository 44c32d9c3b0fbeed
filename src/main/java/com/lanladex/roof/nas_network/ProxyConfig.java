package com.lanladex.roof.nas_network;

/**
 * The proxy that a device uses to reach the internet.
 */
public class ProxyConfig {

	public boolean enabled;
	public String host;
	public int port;
	public String login;
	public String password;

	public ProxyConfig() {
	}
}
