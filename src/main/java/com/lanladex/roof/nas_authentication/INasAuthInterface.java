package com.lanladex.roof.nas_authentication;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.BWLanladexID;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

/** Nas authentication interface, provides a token retrieval mechanism.
  */
@Capability("com.lacie.nas_config.nas_authentication.v1")
public interface INasAuthInterface {
	 	/** Method to retrieve the authentication token.
	          The caller should keep the retrieved token for
	          future calls. The token is an unique identifier
	          for a given client on a given peer.
	  */
	@Index(10)
	public abstract String get_authentication_token() throws RoofException;
 	//The followings are the async methods
	@Index(10)
	public abstract ExceptionalFuture<String, RoofException> get_authentication_token_async();
				
			
	/** Method to invalidate the authentication token.
	          The caller should normally check for the authentication
	          token validity each time it initiates a new remote call
	          against an object from this peer, so the token can be
	          revoked "on demand" by anyone able to call this method.
	          (e.g user disconnection from portal)
	          The caller should always retrieve the token once this
	          method has been fired.
	          Note: this method is always blocking.
	  */
	@Index(11)
	public abstract void invalidate_token(String token) throws RoofException;
 	//The followings are the async methods
	@Index(11)
	public abstract ExceptionalFuture<Void, RoofException> invalidate_token_async(String token);
				
			
	/** Method to retrieve informations about myself.
	  */
	@Index(12)
	public abstract SimpleUser mySelf() throws RoofException;
 	//The followings are the async methods
	@Index(12)
	public abstract ExceptionalFuture<SimpleUser, RoofException> mySelf_async();
				
			
	/** Method to update the password of the current user.
	  * @param password The password is the structure of the old password plus the new password. The call will fail if the old password is not provided correctly.
	  */
	@Index(13)
	public abstract void change_password(Password password) throws RoofException;
 	//The followings are the async methods
	@Index(13)
	public abstract ExceptionalFuture<Void, RoofException> change_password_async(Password password);
				
			
	/** Method to associate the specified account with the current account.
	  * @param accessToken The access token to use for the account.
	  * @param lanladexId The user's account ID.
	  */
	@Index(14)
	public abstract void associate_lanladex_account(String accessToken, BWLanladexID lanladexId) throws RoofException;
 	//The followings are the async methods
	@Index(14)
	public abstract ExceptionalFuture<Void, RoofException> associate_lanladex_account_async(String accessToken, BWLanladexID lanladexId);
				
	}
