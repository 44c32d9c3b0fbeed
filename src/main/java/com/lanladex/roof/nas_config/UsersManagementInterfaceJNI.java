/*
 * Declares the native methods behind UsersManagementInterface and loads the users, groups and
 * shares libraries on construction. Each index from 10 to 19 names two natives: a blocking
 * *_native, and a *_nativeAsync whose first two parameters are a request number and a callback
 * object and whose int result comes from native code. The shared @Index numbers are what link
 * these natives to the callMethod calls.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

public class UsersManagementInterfaceJNI extends AbstractInterfaceJNI {
	
	public UsersManagementInterfaceJNI() {
		// With slowMode on, this constructor loads none of the libraries.
		if (!flags.Flags.slowMode) {
			// Loaded in the order common, client, then the JNI binding; System.loadLibrary maps
			// each name to a platform file, such as libCommonUsersGroupsSharesLib.so on Linux.
			System.loadLibrary("CommonUsersGroupsSharesLib");
			System.loadLibrary("ClientUsersGroupsSharesLib");
			System.loadLibrary("UsersGroupsSharesJNI");
		}
	}
	
	@Override
	protected native void init(long i);
	
	/**
	 * Blocking count, which nb_users reads back through an Integer cast on callMethod(10).
	 */
	@Index(10)
	public native int nb_users_native();

	@Index(10)
	public native int nb_users_nativeAsync(int req, Object cb);

	@Index(11)
	public native List<User> list_users_native(int offset, int count);

	@Index(11)
	public native int list_users_nativeAsync(int req, Object cb, int offset, int count);

	@Index(12)
	public native int nb_users_with_search_native(ListInfo li);

	@Index(12)
	public native int nb_users_with_search_nativeAsync(int req, Object cb, ListInfo li);

	@Index(13)
	public native List<User> list_users_with_search_native(ListInfo li);

	@Index(13)
	public native int list_users_with_search_nativeAsync(int req, Object cb, ListInfo li);

	@Index(14)
	public native User add_user_native(User user, Password password);

	@Index(14)
	public native int add_user_nativeAsync(int req, Object cb, User user, Password password);
	
	@Index(15)
	public native void remove_user_native(int userToRemove);

	@Index(15)
	public native int remove_user_nativeAsync(int req, Object cb, int userToRemove);

	@Index(16)
	public native User modify_native(int userToChange, User new_props);

	@Index(16)
	public native int modify_nativeAsync(int req, Object cb, int userToChange, User new_props);

	@Index(17)
	public native void set_user_password_native(int userToChange, Password password);

	@Index(17)
	public native int set_user_password_nativeAsync(int req, Object cb, int userToChange, Password password);

	@Index(18)
	public native User set_lanladex_account_native(int userToChange, String lanladex_name, BWLanladexID lanladex_id);

	@Index(18)
	public native int set_lanladex_account_nativeAsync(int req, Object cb, int userToChange, String lanladex_name, BWLanladexID lanladex_id);

	/**
	 * Returns a primitive boolean, which is_user_login_available reads back through a Boolean
	 * cast.
	 */
	@Index(19)
	public native boolean is_user_login_available_native(String login);

	@Index(19)
	public native int is_user_login_available_nativeAsync(int req, Object cb, String login);

	@Override
	public native synchronized void disposeNative();

}
