package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/** Groups management interface.
  * This interface provides functions to manage the groups and associate the users with a group.
  */
@Capability("com.lacie.nas_config.GroupsManagement.v1")
public interface IGroupsManagementInterface {
	 	/** List all the groups available on the device.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param offset Offset to start listing from.
	  * @param limit The maximum number of groups to be retrieved.
	  * @return Returns the list of the groups available on the device.
	  */
	@Index(10)
	public abstract List<Group> list_groups(int offset, int limit) throws RoofException;
 	//The followings are the async methods
	@Index(10)
	public abstract ExceptionalFuture<List<Group>, RoofException> list_groups_async(int offset, int limit);
				
			
	/** Returns the number of groups available on the device.
	  * @return The number of groups.
	  */
	@Index(11)
	public abstract int nb_groups() throws RoofException;
 	//The followings are the async methods
	@Index(11)
	public abstract ExceptionalFuture<Integer, RoofException> nb_groups_async();
				
			
	/** Creates a group.
	  * @param name Cf \ref Group.name
	  * @param description Cf \ref Group.description
	  * @return The newly created group.
	  */
	@Index(12)
	public abstract Group add_group(String name, String description) throws RoofException;
 	//The followings are the async methods
	@Index(12)
	public abstract ExceptionalFuture<Group, RoofException> add_group_async(String name, String description);
				
			
	/** Deletes the specified group.
	          Note: this method is always blocking.
	  * @param groupId The ID of the group to delete.
	  */
	@Index(13)
	public abstract void remove_group(int groupId) throws RoofException;
 	//The followings are the async methods
	@Index(13)
	public abstract ExceptionalFuture<Void, RoofException> remove_group_async(int groupId);
				
			
	/** Modifies the specified group.
	  * @param groupId The ID of the group to be modified.
	  * @param group The new group. This group does not need to be an exact copy of a group returned from list_groups.
	  * @return The new modified group.
	  */
	@Index(14)
	public abstract Group modify(int groupId, Group group) throws RoofException;
 	//The followings are the async methods
	@Index(14)
	public abstract ExceptionalFuture<Group, RoofException> modify_async(int groupId, Group group);
				
			
	/** Checks if the given group name is available.
	  * @param groupName The group name to use.
	  * @return True if the given group name is available, false otherwise.
	  */
	@Index(15)
	public abstract boolean is_group_name_available(String groupName) throws RoofException;
 	//The followings are the async methods
	@Index(15)
	public abstract ExceptionalFuture<Boolean, RoofException> is_group_name_available_async(String groupName);
	
	/** Associates the given users to the given group.
	  * @param groupId The ID of the group.
	  * @param usersId The IDs of the users.
	  * @return The error code corresponding to the given user id or 0 if it was added
	  */
	@Index(16)
	public abstract List<Integer> add_users_to_group(int groupId, List<Integer> usersId) throws RoofException;
 	//The followings are the async methods
	@Index(16)
	public abstract ExceptionalFuture<List<Integer>, RoofException> add_users_to_group_async(int groupId, List<Integer> usersId);
	
	/** Dissociates the given users from the given group.
	  * @param groupId The ID of the group.
	  * @param usersId The IDs of the users.
	  * @return The error code corresponding to the given user id or 0 if it was removed
	  */
	@Index(17)
	public abstract List<Integer> remove_users_from_group(int groupId, List<Integer> usersId) throws RoofException;
 	//The followings are the async methods
	@Index(17)
	public abstract ExceptionalFuture<List<Integer>, RoofException> remove_users_from_group_async(int groupId, List<Integer> usersId);
	
	/** List all the users belonging to the specified group.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param groupId The ID of the group for which you want to list the users.
	  * @param offset Offset to start listing from.
	  * @param limit The maximum number of users to be retrieved.
	  * @return The list of users, null if an error occurs.
	  */
	@Index(18)
	public abstract List<User> list_users_in_group(int groupId, int offset, int limit) throws RoofException;
 	//The followings are the async methods
	@Index(18)
	public abstract ExceptionalFuture<List<User>, RoofException> list_users_in_group_async(int groupId, int offset, int limit);
				
			
	/** Get the number of users belonging to a group.
	  * @param groupId The ID of the group for which you want to count the users.
	  * @return The number of users in the group.
	  */
	@Index(19)
	public abstract int nb_users_in_group(int groupId) throws RoofException;
 	//The followings are the async methods
	@Index(19)
	public abstract ExceptionalFuture<Integer, RoofException> nb_users_in_group_async(int groupId);
				
			
	/** List all the groups the caller belongs to.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @return The list of groups to which the caller is a member of, null if an error occurs.
	  */
	@Index(20)
	public abstract List<Group> my_groups() throws RoofException;
 	//The followings are the async methods
	@Index(20)
	public abstract ExceptionalFuture<List<Group>, RoofException> my_groups_async();
				
			
	}
