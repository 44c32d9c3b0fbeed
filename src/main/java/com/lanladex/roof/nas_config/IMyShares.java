package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/** Methods to list the shares the caller has access to.
  */
@Capability("com.lacie.nas_config.MyShares.v1")
public interface IMyShares {
	 	/** Method to be used to list the shares the caller has access to.
	          The result list is sorted in a deterministic order (therefore,
	          successive calls will return the same results).
	  * @param query The list query information structure which allows to specify search criteria, and the offset and limit of results to be retrieved.
	  * @return The list of shares to which the caller has access to.
	  */
	@Index(10)
	public abstract List<ShareAccessThrough> myShares(ListInfo query) throws RoofException;
 	//The followings are the async methods
	@Index(10)
	public abstract ExceptionalFuture<List<ShareAccessThrough>, RoofException> myShares_async(ListInfo query);
				
			
	}
