package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/** Sharing interface.
  * \implements IMyShares
  */
@Capability("com.lacie.nas_config.Sharing.v1")
public interface ISharingInterface extends IMyShares {
	 	/** Method to be used to list the shares available on the device.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param offset Offset to start listing from.
	  * @param limit The maximum number of shares to be retrieved.
	  */
	@Index(13)
	public abstract List<Share> list(int offset, int limit) throws RoofException;
 	//The followings are the async methods
	@Index(13)
	public abstract ExceptionalFuture<List<Share>, RoofException> list_async(int offset, int limit);
				
			
	/** Method to be used to list the current shares available on the device.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  */
	@Index(15)
	public abstract List<Share> list_with_search(ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(15)
	public abstract ExceptionalFuture<List<Share>, RoofException> list_with_search_async(ListInfo query);
				
			
	/** Method to be used to retrieve the number of shares available on the device.
	          The count includes all shares, whether the user is able to see them
	          or not. See nb_shares_accessed_with_direct_mapping() or
	          nb_shares_accessed_with_any_mapping() if you only want to count the
	          shares accessible by the user.
	  */
	@Index(14)
	public abstract int nb_shares() throws RoofException;
 	//The followings are the async methods
	@Index(14)
	public abstract ExceptionalFuture<Integer, RoofException> nb_shares_async();
				
			
	/** Method to be used to retrieve the number of shares matching the given query.
	  * @param query The list query information structure which allows to specify search criteria.
	  */
	@Index(16)
	public abstract int nb_shares_with_search(ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(16)
	public abstract ExceptionalFuture<Integer, RoofException> nb_shares_with_search_async(ListInfo query);
				
			
	/** Checks if the given share name is available.
	  * @param shareName The share name to use.
	  * @return True if the given share name is available, false otherwise.
	  */
	@Index(17)
	public abstract boolean is_share_name_available(String shareName) throws RoofException;
 	//The followings are the async methods
	@Index(17)
	public abstract ExceptionalFuture<Boolean, RoofException> is_share_name_available_async(String shareName);
				
			
	/** Method to add a share.
	  * @param share Share information (name, description and size)
	  */
	@Index(11)
	public abstract Share add_share(Share share) throws RoofException;
 	//The followings are the async methods
	@Index(11)
	public abstract ExceptionalFuture<Share, RoofException> add_share_async(Share share);
				
			
	/** Method to remove a share.
	  * @param shareId The ID of the share to remove.
	  */
	@Index(12)
	public abstract void remove_share(int shareId) throws RoofException;
 	//The followings are the async methods
	@Index(12)
	public abstract ExceptionalFuture<Void, RoofException> remove_share_async(int shareId);
				
			
	/** Method to modify a share.
	  * @param shareId The ID of the share to modify.
	  * @param share Share information (name, description and size)
	  */
	@Index(19)
	public abstract Share modify_share(int shareId, Share share) throws RoofException;
 	//The followings are the async methods
	@Index(19)
	public abstract ExceptionalFuture<Share, RoofException> modify_share_async(int shareId, Share share);
				
			
	/** Method to retrieve a share by its name.
	  * @param shareName The name of the share.
	  * @return The share with the given name.
	  */
	@Index(18)
	public abstract Share get_share_by_name(String shareName) throws RoofException;
 	//The followings are the async methods
	@Index(18)
	public abstract ExceptionalFuture<Share, RoofException> get_share_by_name_async(String shareName);
				
			
	}
