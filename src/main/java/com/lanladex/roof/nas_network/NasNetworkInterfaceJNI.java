/*
 * Native bridge for the network capability. For each operation it declares a blocking native that
 * takes and returns plain Java types, and an Async native that also takes a transactionId and a
 * callback-manager cookie and returns an int. Both are tagged with the shared @Index. The
 * constructor loads three native libraries unless Flags.slowMode is set. The class also declares
 * disposeNative and init.
 */
package com.lanladex.roof.nas_network;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

public class NasNetworkInterfaceJNI extends AbstractInterfaceJNI {
	public NasNetworkInterfaceJNI() {
		// With slowMode set, this constructor loads nothing, so a native call would throw
		// UnsatisfiedLinkError unless the libraries had been loaded by other code. Repeating
		// loadLibrary for a library already loaded by the same class loader does nothing, so
		// building more instances is harmless.
		if (!Flags.slowMode) {
			System.loadLibrary("CommonNasNetworkLib");
			System.loadLibrary("ClientNasNetworkLib");
			System.loadLibrary("NasNetworkJNI");
		}
	}
	
	/**
	 * Declaring it synchronized means two threads cannot run disposeNative on the same instance at
	 * once.
	 */
	public synchronized native void disposeNative();
	/**
	 * init receives the cookie as a long, while the Async natives receive it as an Object.
	 */
	protected native void init(long callbackFunMgrCookie);
	
	
	@Index(10)
	public native void set_hostname_native(String hostname);
	/**
	 * In every Async native the operation's own arguments follow transactionId and the cookie, in
	 * the order the interface declares them. The returned int and the meaning of transactionId are
	 * set on the native side.
	 */
	@Index(10)
	public native int set_hostname_nativeAsync(int transactionId, Object callbackFunMgrCookie, String hostname);
	
	@Index(11)
	public native String get_hostname_native();
	@Index(11)
	public native int get_hostname_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(12)
	public native void set_ntp_server_native(String host);
	@Index(12)
	public native int set_ntp_server_nativeAsync(int transactionId, Object callbackFunMgrCookie, String host);
	
	@Index(13)
	public native String get_ntp_server_native();
	@Index(13)
	public native int get_ntp_server_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(14)
	public native void set_enable_ntp_native(boolean enable);
	@Index(14)
	public native int set_enable_ntp_nativeAsync(int transactionId, Object callbackFunMgrCookie, boolean enable);
	
	@Index(15)
	public native boolean get_enable_ntp_native();
	@Index(15)
	public native int get_enable_ntp_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(16)
	public native int get_ntp_status_native();
	@Index(16)
	public native int get_ntp_status_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(17)
	public native void enable_dhcp_native(int iface_id);
	@Index(17)
	public native int enable_dhcp_nativeAsync(int transactionId, Object callbackFunMgrCookie, int iface_id);
	
	/**
	 * The native side builds this List. NasNetworkInterface casts it to List<NetworkInterface>
	 * without checking its elements.
	 */
	@Index(18)
	public native List<NetworkInterface> get_network_interfaces_native();
	@Index(18)
	public native int get_network_interfaces_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(19)
	public native void set_network_interface_native(int iface_id, NetworkInterface iface);
	@Index(19)
	public native int set_network_interface_nativeAsync(int transactionId, Object callbackFunMgrCookie, int iface_id, NetworkInterface iface);
	
	@Index(20)
	public native ProxyConfig get_proxy_config_native();
	@Index(20)
	public native int get_proxy_config_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(21)
	public native void set_proxy_config_native(ProxyConfig config);
	@Index(21)
	public native int set_proxy_config_nativeAsync(int transactionId, Object callbackFunMgrCookie, ProxyConfig config);
	
	@Index(22)
	public native ConnectionStatus remote_status_native();
	@Index(22)
	public native int remote_status_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(23)
	public native void set_remote_access_native(boolean enabled);
	@Index(23)
	public native int set_remote_access_nativeAsync(int transactionId, Object callbackFunMgrCookie, boolean enabled);
	
	@Index(24)
	public native boolean get_remote_access_status_native();
	@Index(24)
	public native int get_remote_access_status_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	

}
