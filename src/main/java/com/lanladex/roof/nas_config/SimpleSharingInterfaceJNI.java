/*
 * Declares the native entry points behind SimpleSharingInterface and extends MySharesJNI so its
 * natives come along. Each index from 11 to 20 has a pair: a blocking *_native that takes the
 * operation's arguments, and a *_nativeAsync that takes a request number and a callback object
 * first and returns an int. The constructor loads the libraries that supply these native bodies.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.rpc.Index;

import java.util.List;

public class SimpleSharingInterfaceJNI extends MySharesJNI {
	
	public SimpleSharingInterfaceJNI() {
		// Libraries are loaded only when slowMode is off; with it on, this constructor loads none
		// of them, and calling a native whose library was never loaded throws
		// UnsatisfiedLinkError.
		if (!flags.Flags.slowMode) {
			// The common and client libraries are loaded before the JNI binding;
			// System.loadLibrary maps each name to a platform file, such as
			// libCommonSimpleSharingLib.so on Linux.
			System.loadLibrary("CommonSimpleSharingLib");
			System.loadLibrary("ClientSimpleSharingLib");
			System.loadLibrary("SimpleSharingJNI");
		}
	}
	
	@Override
	protected native void init(long i);

	/**
	 * The index ties this pair to callMethod(11, ...) in SimpleSharingInterface; both variants of
	 * one operation share it.
	 */
	@Index(11)
	public native SimpleUser add_user_native(SimpleUser user);

	/**
	 * Async form: req and cb come first, then the same arguments as add_user_native.
	 */
	@Index(11)
	public native int add_user_nativeAsync(int req, Object cb, SimpleUser user);

	@Index(12)
	public native void remove_user_native(int user_id, boolean delete_data);
	
	@Index(12)
	public native int remove_user_nativeAsync(int req, Object cb, int user_id, boolean delete_data);

	@Index(13)
	public native SimpleUser modify_native(int user_id, SimpleUser new_props);

	@Index(13)
	public native int modify_nativeAsync(int req, Object cb, int user_id, SimpleUser new_props);

	@Index(14)
	public native List<SimpleUser> list_users_native();
	
	@Index(14)
	public native int list_users_nativeAsync(int req, Object cb);

	@Index(15)
	public native List<Share> get_public_shares_native();

	@Index(15)
	public native int get_public_shares_nativeAsync(int req, Object cb);

	@Index(16)
	public native Share create_public_share_native(String share_name);
	
	@Index(16)
	public native int create_public_share_nativeAsync(int req, Object cb, String share_name);

	@Index(17)
	public native void delete_public_share_native(int share_id);

	@Index(17)
	public native int delete_public_share_nativeAsync(int req, Object cb, int share_id);

	@Index(18)
	public native Share modify_public_share_native(int share_id, Share new_props);

	@Index(18)
	public native int modify_public_share_nativeAsync(int req, Object cb, int share_id, Share new_props);
	
	@Index(19)
	public native SimpleUser set_user_password_native(int user_id, Password password);

	@Index(19)
	public native int set_user_password_nativeAsync(int req, Object cb, int user_id, Password password);

	@Index(20)
	public native SimpleUser set_lanladex_account_native(int user_id, String lanladex_name, BWLanladexID lanladex_id);

	@Index(20)
	public native int set_lanladex_account_nativeAsync(int req, Object cb, int user_id, String lanladex_name, BWLanladexID lanladex_id);

	@Override
	public native synchronized void disposeNative();
	
}
