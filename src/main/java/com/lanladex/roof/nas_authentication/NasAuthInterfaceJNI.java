/*
 * Declares the native entry points for the NAS authentication capability. Each @Index from 10 to
 * 14 has a synchronous _native method and a _nativeAsync method. The constructor loads the three
 * backing libraries, unless slow mode is set, before any native call can bind.
 */
package com.lanladex.roof.nas_authentication;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.nas_config.BWLanladexID;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.rpc.Index;

public class NasAuthInterfaceJNI extends AbstractInterfaceJNI {
	native protected void init(long ptr);
	
	public synchronized native void disposeNative();
	
	public NasAuthInterfaceJNI() {
		if (!Flags.slowMode) {
			// The load order is common, then client, then JNI library.
			System.loadLibrary("CommonNasAuthenticationLib");
			System.loadLibrary("ClientNasAuthenticationLib");
			System.loadLibrary("NasAuthenticationJNI");
		}
	}
	
	//The followings are the native sync methods
	
	@Index(10)
	native public String get_authentication_token_native();
	
	
	@Index(11)
	native public void invalidate_token_native(
			String token);
	
	
	@Index(12)
	native public SimpleUser mySelf_native();
	
	
	@Index(13)
	native public void change_password_native(
			Password password);
	
	
	@Index(14)
	native public void associate_lanladex_account_native(
			String accessToken, 
			BWLanladexID lanladexId);
	
	
		
	//The followings are the native async methods
	
	@Index(10)
	native public int get_authentication_token_nativeAsync(int requestID, Object iface);
	
	
	/**
	 * Async variants take requestID and iface ahead of the call's own arguments and return an int
	 * instead of the call's result.
	 */
	@Index(11)
	native public int invalidate_token_nativeAsync(int requestID, Object iface,
			String token);
	
	
	@Index(12)
	native public int mySelf_nativeAsync(int requestID, Object iface);
	
	
	@Index(13)
	native public int change_password_nativeAsync(int requestID, Object iface,
			Password password);
	
	
	@Index(14)
	native public int associate_lanladex_account_nativeAsync(int requestID, Object iface,
			String accessToken, 
			BWLanladexID lanladexId);
	
	
		}
