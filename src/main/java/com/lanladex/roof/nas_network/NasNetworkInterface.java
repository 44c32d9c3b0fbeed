/*
 * Client-side implementation of INasNetworkInterface that routes every call through
 * AbstractInterface by index number. getMethods and getJNIClass both point the base class at
 * NasNetworkInterfaceJNI. After that, every interface method is a one-line forward. Blocking forms
 * pass the index and arguments to callMethod and cast the returned Object to the declared type.
 * Async forms return callMethodAsync unchanged. The number literal in each forward matches the
 * @Index on the interface method and on the JNI natives for that operation, and it must be kept
 * that way when adding or renumbering operations.
 */
package com.lanladex.roof.nas_network;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NasNetworkInterface extends AbstractInterface implements INasNetworkInterface {
	/**
	 * Gives the base class the native methods that findNativeMethods picks from the JNI class.
	 * Which methods it keeps is decided in AbstractInterface.
	 */
	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(NasNetworkInterfaceJNI.class);
	}

	/**
	 * This must name the same class that getMethods scans, so that the method list and the class
	 * describe one set of natives.
	 */
	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return NasNetworkInterfaceJNI.class;
	}

	/**
	 * Setters ignore the value callMethod returns. A failure reaches the caller as the
	 * RoofException that callMethod throws.
	 */
	@Override
	public void set_hostname(String hostname) throws RoofException  {
		callMethod(10, hostname);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_hostname_async(String hostname) {
		return callMethodAsync(10, hostname);
	}

	/**
	 * The cast assumes that index 11 yields a String. Any other non-null type throws
	 * ClassCastException here instead of RoofException.
	 */
	@Override
	public String get_hostname() throws RoofException  {
		return (String) callMethod(11);
	}

	@Override
	public ExceptionalFuture<String, RoofException> get_hostname_async() {
		return callMethodAsync(11);
	}

	@Override
	public void set_ntp_server(String host) throws RoofException  {
		callMethod(12, host);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_ntp_server_async(String host) {
		return callMethodAsync(12, host);
	}

	@Override
	public String get_ntp_server() throws RoofException  {
		return (String) callMethod(13);
	}

	@Override
	public ExceptionalFuture<String, RoofException> get_ntp_server_async() {
		return callMethodAsync(13);
	}

	@Override
	public void set_enable_ntp(boolean enable) throws RoofException  {
		callMethod(14, enable);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_enable_ntp_async(boolean enable) {
		return callMethodAsync(14, enable);
	}

	/**
	 * The Boolean result is unboxed to boolean, so a null from callMethod would throw
	 * NullPointerException at this line.
	 */
	@Override
	public boolean get_enable_ntp() throws RoofException  {
		return (Boolean) callMethod(15);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> get_enable_ntp_async() {
		return callMethodAsync(15);
	}

	/**
	 * The Integer result is unboxed to int in the same way, so a null result throws
	 * NullPointerException.
	 */
	@Override
	public int get_ntp_status() throws RoofException  {
		return (Integer) callMethod(16);
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> get_ntp_status_async() {
		return callMethodAsync(16);
	}

	@Override
	public void enable_dhcp(int iface_id) throws RoofException  {
		callMethod(17, iface_id);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> enable_dhcp_async(int iface_id) {
		return callMethodAsync(17, iface_id);
	}

	/**
	 * The cast is unchecked: at runtime only the List type is verified, so an element of the wrong
	 * type fails later, when a caller reads it as NetworkInterface.
	 */
	@Override
	public List<NetworkInterface> get_network_interfaces() throws RoofException  {
		return (List<NetworkInterface>) callMethod(18);
	}

	@Override
	public ExceptionalFuture<List<NetworkInterface>, RoofException> get_network_interfaces_async() {
		return callMethodAsync(18);
	}

	/**
	 * The arguments go in declaration order, id first, which matches the parameter order of
	 * set_network_interface_native(int, NetworkInterface).
	 */
	@Override
	public void set_network_interface(int iface_id, NetworkInterface iface) throws RoofException  {
		callMethod(19, iface_id, iface);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_network_interface_async(int iface_id, NetworkInterface iface) {
		return callMethodAsync(19, iface_id, iface);
	}

	@Override
	public ProxyConfig get_proxy_config() throws RoofException  {
		return (ProxyConfig) callMethod(20);
	}

	@Override
	public ExceptionalFuture<ProxyConfig, RoofException> get_proxy_config_async() {
		return callMethodAsync(20);
	}

	@Override
	public void set_proxy_config(ProxyConfig config) throws RoofException  {
		callMethod(21, config);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_proxy_config_async(ProxyConfig config) {
		return callMethodAsync(21, config);
	}

	/**
	 * Whatever callMethod returns for index 22 is cast to ConnectionStatus. A null result passes
	 * through to the caller unchanged.
	 */
	@Override
	public ConnectionStatus remote_status() throws RoofException  {
		return (ConnectionStatus) callMethod(22);
	}

	@Override
	public ExceptionalFuture<ConnectionStatus, RoofException> remote_status_async() {
		return callMethodAsync(22);
	}

	@Override
	public void set_remote_access(boolean enabled) throws RoofException  {
		callMethod(23, enabled);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_remote_access_async(boolean enabled) {
		return callMethodAsync(23, enabled);
	}

	@Override
	public boolean get_remote_access_status() throws RoofException  {
		return (Boolean) callMethod(24);
	}

	/**
	 * As in every async form, no cast is applied here; the future's result type comes only from
	 * this method's declared return type.
	 */
	@Override
	public ExceptionalFuture<Boolean, RoofException> get_remote_access_status_async() {
		return callMethodAsync(24);
	}

}
