/*
 * Declares the native entry points for group management. Each @Index from 10 to 20 has a
 * synchronous _native method returning the call's result and a _nativeAsync method taking
 * requestID and iface first and returning an int. The constructor loads the shared
 * users/groups/shares libraries, unless slow mode is set, so they are present before any native
 * call binds.
 */
package com.lanladex.roof.nas_config;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

/** Groups management interface.
  * This interface provides functions to manage the groups and associate the users with a group.
  */
public class GroupsManagementInterfaceJNI extends AbstractInterfaceJNI {
	native protected void init(long ptr);
	
	/**
	 * synchronized locks on the instance, so concurrent disposeNative calls on one object run one
	 * at a time.
	 */
	public synchronized native void disposeNative();
	
	/**
	 * Every construction calls loadLibrary again; the JDK ignores repeat loads of an already
	 * loaded library name.
	 */
	public GroupsManagementInterfaceJNI() {
		if (!Flags.slowMode) {
			// The load order is common, then client, then JNI library.
			System.loadLibrary("CommonUsersGroupsSharesLib");
			System.loadLibrary("ClientUsersGroupsSharesLib");
			System.loadLibrary("UsersGroupsSharesJNI");
		}
	}
	
	//The followings are the native sync methods
	
	@Index(10)
	native public List<Group> list_groups_native(
			int offset, 
			int limit);
	
	
	/**
	 * Returns a primitive int; the proxy's (int) cast works on the boxed Integer form of this
	 * value.
	 */
	@Index(11)
	native public int nb_groups_native();
	
	
	@Index(12)
	native public Group add_group_native(
			String name, 
			String description);
	
	
	@Index(13)
	native public void remove_group_native(
			int groupId);
	
	
	@Index(14)
	native public Group modify_native(
			int groupId, 
			Group group);
	
	
	@Index(15)
	native public boolean is_group_name_available_native(
			String groupName);
	
	
	@Index(16)
	native public List<Integer> add_users_to_group_native(
			int groupId, 
			List<Integer> usersId);
	
	
	@Index(17)
	native public List<Integer> remove_users_from_group_native(
			int groupId, 
			List<Integer> usersId);
	
	
	@Index(18)
	native public List<User> list_users_in_group_native(
			int groupId, 
			int offset, 
			int limit);
	
	
	@Index(19)
	native public int nb_users_in_group_native(
			int groupId);
	
	
	@Index(20)
	native public List<Group> my_groups_native();
	
	
		
	//The followings are the native async methods
	
	@Index(10)
	native public int list_groups_nativeAsync(int requestID, Object iface,
			int offset, 
			int limit);
	
	
	/**
	 * Takes no call arguments, only the requestID and iface that every async variant needs.
	 */
	@Index(11)
	native public int nb_groups_nativeAsync(int requestID, Object iface);
	
	
	@Index(12)
	native public int add_group_nativeAsync(int requestID, Object iface,
			String name, 
			String description);
	
	
	@Index(13)
	native public int remove_group_nativeAsync(int requestID, Object iface,
			int groupId);
	
	
	@Index(14)
	native public int modify_nativeAsync(int requestID, Object iface,
			int groupId, 
			Group group);
	
	
	@Index(15)
	native public int is_group_name_available_nativeAsync(int requestID, Object iface,
			String groupName);
	
	
	/**
	 * The user-ID list follows groupId, as in the synchronous add_users_to_group_native.
	 */
	@Index(16)
	native public int add_users_to_group_nativeAsync(int requestID, Object iface,
			int groupId, 
			List<Integer> usersId);
	
	
	@Index(17)
	native public int remove_users_from_group_nativeAsync(int requestID, Object iface,
			int groupId, 
			List<Integer> usersId);
	
	
	@Index(18)
	native public int list_users_in_group_nativeAsync(int requestID, Object iface,
			int groupId, 
			int offset, 
			int limit);
	
	
	@Index(19)
	native public int nb_users_in_group_nativeAsync(int requestID, Object iface,
			int groupId);
	
	
	/**
	 * Index 20 matches my_groups_native; it is the last index declared.
	 */
	@Index(20)
	native public int my_groups_nativeAsync(int requestID, Object iface);
	
	
		}
