package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/** Management interface to change access rights on shares.
  */
@Capability("com.lacie.nas_config.SharesAccessManagement.v1")
public interface ISharesAccessManagementInterface {
	 	/** Method to be used to grant access to a share to a user.
	          If a user is already granted access to the share, the new access
	          rights will be set.
	  * @param shareId The share to add access to.
	  * @param userId The user to add access to.
	  * @param access Cf \ref ShareAccess.access
	  */
	@Index(10)
	public abstract void add_user_access(int shareId, int userId, Access access) throws RoofException;
 	//The followings are the async methods
	@Index(10)
	public abstract ExceptionalFuture<Void, RoofException> add_user_access_async(int shareId, int userId, Access access);
				
			
	/** Method to be used to grant access to a share to a group.
	          If a group is already granted access to the share,
	          the new access rights will be set.
	  * @param shareId The share to grant access to.
	  * @param groupId The group to grant access to.
	  * @param access Cf \ref ShareAccess.access
	  */
	@Index(11)
	public abstract void add_group_access(int shareId, int groupId, Access access) throws RoofException;
 	//The followings are the async methods
	@Index(11)
	public abstract ExceptionalFuture<Void, RoofException> add_group_access_async(int shareId, int groupId, Access access);
				
			
	/** Method to be used to revoke access to a share from a user.
	          If the user is not granted access to the share, nothing happens.
	  * @param shareId The share to remove access from.
	  * @param userId The user to remove access from.
	  */
	@Index(12)
	public abstract void remove_user_access(int shareId, int userId) throws RoofException;
 	//The followings are the async methods
	@Index(12)
	public abstract ExceptionalFuture<Void, RoofException> remove_user_access_async(int shareId, int userId);
				
			
	/** Method to be used to revoke access to a share from a group.
	          If the group is not granted access to the share, nothing happens.
	  * @param shareId The share to remove access from.
	  * @param groupId The group to remove access from.
	  */
	@Index(13)
	public abstract void remove_group_access(int shareId, int groupId) throws RoofException;
 	//The followings are the async methods
	@Index(13)
	public abstract ExceptionalFuture<Void, RoofException> remove_group_access_async(int shareId, int groupId);
				
			
	/** Method to be used to list the shares the given user has *directly* access to.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param userId The user to list shares for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of shares the given user has access to.
	  */
	@Index(14)
	public abstract List<ShareAccess> list_shares_accessed_with_direct_mapping(int userId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(14)
	public abstract ExceptionalFuture<List<ShareAccess>, RoofException> list_shares_accessed_with_direct_mapping_async(int userId, ListInfo query);
				
			
	/** Method to be used to count the shares the given user has *directly* access to.
	  * @param userId The user to count shares for.
	  * @return The number of shares the given user has access to.
	  */
	@Index(15)
	public abstract int nb_shares_accessed_with_direct_mapping(int userId) throws RoofException;
 	//The followings are the async methods
	@Index(15)
	public abstract ExceptionalFuture<Integer, RoofException> nb_shares_accessed_with_direct_mapping_async(int userId);
				
			
	/** Method to be used to list the shares accessible by the given user.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	          The method lists all shares that are accessible by the given user.
	          That is: shares that are granted to the user individually or granted
	          to one of its groups.
	  * @param userId The user to list shares for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of shares accessible by the given user.
	  */
	@Index(16)
	public abstract List<ShareAccessThrough> list_shares_accessed_with_any_mapping(int userId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(16)
	public abstract ExceptionalFuture<List<ShareAccessThrough>, RoofException> list_shares_accessed_with_any_mapping_async(int userId, ListInfo query);
				
			
	/** Method to be used to count the shares accessible by the given user.
	          That is: shares that are granted to the user individually or granted
	          to one of its groups.
	  * @param userId The user to count shares for.
	  * @return The number of shares accessible by the given user.
	  */
	@Index(17)
	public abstract int nb_shares_accessed_with_any_mapping(int userId) throws RoofException;
 	//The followings are the async methods
	@Index(17)
	public abstract ExceptionalFuture<Integer, RoofException> nb_shares_accessed_with_any_mapping_async(int userId);
				
			
	/** Method to be used to list the users who can access a specific share.
	          The method lists all users that have access to the given share, because
	          of a rule attached directly to them, or because of a rule attached to
	          one of their groups.
	  * @param shareId The share to list users for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of user who have access to the given share.
	  */
	@Index(18)
	public abstract List<UserAccessThrough> list_users_accessing_with_any_mapping(int shareId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(18)
	public abstract ExceptionalFuture<List<UserAccessThrough>, RoofException> list_users_accessing_with_any_mapping_async(int shareId, ListInfo query);
				
			
	/** Method to be used to count the users who can access a specific share.
	          The method counts all users that have access to the given share, because
	          of a rule attached directly to them, or because of a rule attached to
	          one of their groups.
	  * @param shareId The share to count users for.
	  * @return The number of users who have access to the given share.
	  */
	@Index(19)
	public abstract int nb_users_accessing_with_any_mapping(int shareId) throws RoofException;
 	//The followings are the async methods
	@Index(19)
	public abstract ExceptionalFuture<Integer, RoofException> nb_users_accessing_with_any_mapping_async(int shareId);
				
			
	/** Method to be used to list the users who have *directly* access to a specific share.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param shareId The share to list users for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of user who have access to the given share.
	  */
	@Index(20)
	public abstract List<UserAccess> list_users_accessing_with_direct_mapping(int shareId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(20)
	public abstract ExceptionalFuture<List<UserAccess>, RoofException> list_users_accessing_with_direct_mapping_async(int shareId, ListInfo query);
				
			
	/** Method to be used to count the users who have *directly* access to a specific share.
	  * @param shareId The share to count users for.
	  * @return The number of users who have access to the given share.
	  */
	@Index(21)
	public abstract int nb_users_accessing_with_direct_mapping(int shareId) throws RoofException;
 	//The followings are the async methods
	@Index(21)
	public abstract ExceptionalFuture<Integer, RoofException> nb_users_accessing_with_direct_mapping_async(int shareId);
				
			
	/** Method to be used to count the groups who have access to a specific share.
	  * @param shareId The share to count groups for.
	  * @return The number of groups who have access to the given share.
	  */
	@Index(22)
	public abstract int nb_groups_accessing(int shareId) throws RoofException;
 	//The followings are the async methods
	@Index(22)
	public abstract ExceptionalFuture<Integer, RoofException> nb_groups_accessing_async(int shareId);
				
			
	/** Method to be used to list the groups who have access to a specific share.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param shareId The share to list groups for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of groups who have access to the given share.
	  */
	@Index(23)
	public abstract List<GroupAccess> list_groups_accessing(int shareId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(23)
	public abstract ExceptionalFuture<List<GroupAccess>, RoofException> list_groups_accessing_async(int shareId, ListInfo query);
				
			
	/** Method to be used to count the shares accessible by a specific group.
	  * @param groupId The group to count shares for.
	  * @return The number of shares accessible by the given group.
	  */
	@Index(24)
	public abstract int nb_shares_accessed_by_group(int groupId) throws RoofException;
 	//The followings are the async methods
	@Index(24)
	public abstract ExceptionalFuture<Integer, RoofException> nb_shares_accessed_by_group_async(int groupId);
				
			
	/** Method to be used to list the shares accessible by a specific group.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param groupId The group to list shares for.
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of shares accessible by the given group.
	  */
	@Index(25)
	public abstract List<ShareAccess> list_shares_accessed_by_group(int groupId, ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(25)
	public abstract ExceptionalFuture<List<ShareAccess>, RoofException> list_shares_accessed_by_group_async(int groupId, ListInfo query);
				
			
	}
