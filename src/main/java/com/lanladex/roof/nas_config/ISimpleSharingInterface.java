/*
 * Declares the blocking and asynchronous calls of a simple user and public-share management
 * capability, on top of those inherited from IMyShares. Each operation appears twice under one
 * @Index number. The blocking form returns the result or throws RoofException, and the _async form
 * returns an ExceptionalFuture that carries the same result or error. The numbers 11 to 20 are the
 * only link between a declaration and its implementation, so declaration order carries no meaning
 * here; the methods are listed by name while their indexes run out of order.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

/**
 * The capability string is separate from the Java type name, so renaming this interface leaves
 * that string unchanged.
 */
@Capability("com.lacie.nas_config.SimpleSharing.v1")
public interface ISimpleSharingInterface extends IMyShares {

   @Index(11)
   public abstract SimpleUser add_user(SimpleUser user) throws RoofException;
   @Index(11)
   public abstract ExceptionalFuture<SimpleUser, RoofException> add_user_async(SimpleUser user);

   @Index(16)
   public abstract Share create_public_share(String login) throws RoofException;
   @Index(16)
   public abstract ExceptionalFuture<Share, RoofException> create_public_share_async(String login);

   @Index(17)
   public abstract void delete_public_share(int share_id) throws RoofException;
   @Index(17)
   public abstract ExceptionalFuture<Void, RoofException> delete_public_share_async(int share_id);

   @Index(15)
   public abstract List<Share> get_public_shares() throws RoofException;
   @Index(15)
   public abstract ExceptionalFuture<List<Share>, RoofException> get_public_shares_async();

   @Index(14)
   public abstract List<SimpleUser> list_users() throws RoofException;
   @Index(14)
   public abstract ExceptionalFuture<List<SimpleUser>, RoofException> list_users_async();

   @Index(13)
   public abstract SimpleUser modify(int user_id, SimpleUser user) throws RoofException;
   @Index(13)
   public abstract ExceptionalFuture<SimpleUser, RoofException> modify_async(int user_id, SimpleUser user);

   @Index(18)
   public abstract Share modify_public_share(int share_id, Share share) throws RoofException;
   @Index(18)
   public abstract ExceptionalFuture<Share, RoofException> modify_public_share_async(int share_id, Share share);

   @Index(12)
   public abstract void remove_user(int user_id, boolean delete_homes) throws RoofException;
   @Index(12)
   public abstract ExceptionalFuture<Void, RoofException> remove_user_async(int user_id, boolean delete_homes);

   @Index(19)
   public abstract SimpleUser set_user_password(int user_id, Password password) throws RoofException;
   @Index(19)
   public abstract ExceptionalFuture<SimpleUser, RoofException> set_user_password_async(int user_id, Password password);

   /**
    * Unlike the other user calls, this one takes the account as two separate values, a user name
    * and a BWLanladexID, and returns the updated SimpleUser.
    */
   @Index(20)
   public abstract SimpleUser set_lanladex_account(int user_id, String lanladex_user_name, BWLanladexID lanladex_id) throws RoofException;
   @Index(20)
   public abstract ExceptionalFuture<SimpleUser, RoofException> set_lanladex_account_async(int user_id, String lanladex_user_name, BWLanladexID lanladex_id);

}
