/*
 * Declares the network-settings operations a client can call on the NAS capability named in the
 * annotation: hostname, NTP server and switch, NTP status, DHCP per interface, the interface list
 * and per-interface settings, proxy settings, and remote access. Each operation appears twice
 * under one @Index number. One form blocks and throws RoofException. The other, ending in _async,
 * returns an ExceptionalFuture typed with the same result, or Void for setters.
 * NasNetworkInterface forwards that number to callMethod or callMethodAsync, and
 * NasNetworkInterfaceJNI tags its native pair with it, so all three must carry the same number.
 */
package com.lanladex.roof.nas_network;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

@Capability("com.lacie.nas_config.Network.v1")
@SuppressWarnings("static-method")
public interface INasNetworkInterface {
	/**
	 * Indices here run without gaps from 10 to 24. A new operation needs an unused number that
	 * both forms share, repeated in the implementation's call and on both JNI natives.
	 */
	@Index(10)
	void set_hostname(String hostname) throws RoofException;
	@Index(10)
	ExceptionalFuture<Void, RoofException> set_hostname_async(String hostname);

	@Index(11)
	String get_hostname() throws RoofException;
	@Index(11)
	ExceptionalFuture<String, RoofException> get_hostname_async();

	@Index(12)
	void set_ntp_server(String host) throws RoofException;
	@Index(12)
	ExceptionalFuture<Void, RoofException> set_ntp_server_async(String host);

	@Index(13)
	String get_ntp_server() throws RoofException;
	@Index(13)
	ExceptionalFuture<String, RoofException> get_ntp_server_async();

	@Index(14)
	void set_enable_ntp(boolean enable) throws RoofException;
	@Index(14)
	ExceptionalFuture<Void, RoofException> set_enable_ntp_async(boolean enable);

	@Index(15)
	boolean get_enable_ntp() throws RoofException;
	@Index(15)
	ExceptionalFuture<Boolean, RoofException> get_enable_ntp_async();

	@Index(16)
	int get_ntp_status() throws RoofException;
	@Index(16)
	ExceptionalFuture<Integer, RoofException> get_ntp_status_async();

	@Index(17)
	void enable_dhcp(int iface_id) throws RoofException;
	@Index(17)
	ExceptionalFuture<Void, RoofException> enable_dhcp_async(int iface_id);

	@Index(18)
	List<NetworkInterface> get_network_interfaces() throws RoofException;
	@Index(18)
	ExceptionalFuture<List<NetworkInterface>, RoofException> get_network_interfaces_async();

	@Index(19)
	void set_network_interface(int iface_id, NetworkInterface iface) throws RoofException;
	@Index(19)
	ExceptionalFuture<Void, RoofException> set_network_interface_async(int iface_id, NetworkInterface iface);

	@Index(20)
	ProxyConfig get_proxy_config() throws RoofException;
	@Index(20)
	ExceptionalFuture<ProxyConfig, RoofException> get_proxy_config_async();

	@Index(21)
	void set_proxy_config(ProxyConfig config) throws RoofException;
	@Index(21)
	ExceptionalFuture<Void, RoofException> set_proxy_config_async(ProxyConfig config);

	/**
	 * The result is the ConnectionStatus enum, whose codes are KO 0, INTERNET 1 and ALIVE 2.
	 */
	@Index(22)
	ConnectionStatus remote_status() throws RoofException;
	@Index(22)
	ExceptionalFuture<ConnectionStatus, RoofException> remote_status_async();

	@Index(23)
	void set_remote_access(boolean enabled) throws RoofException;
	@Index(23)
	ExceptionalFuture<Void, RoofException> set_remote_access_async(boolean enabled);

	@Index(24)
	boolean get_remote_access_status() throws RoofException;
	@Index(24)
	ExceptionalFuture<Boolean, RoofException> get_remote_access_status_async();

}
