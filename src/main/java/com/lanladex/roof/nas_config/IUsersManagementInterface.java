/*
 * Declares a paged user-management capability: counting, listing and searching users, creating,
 * changing and removing them, checking whether a login is free, and setting a password or linked
 * account. Every operation has a blocking form and an _async form that share one @Index, here 10
 * to 19. That number, not the order of declaration, ties each pair to its implementation.
 * Primitive results are boxed in the futures, so nb_users_async yields an Integer and
 * is_user_login_available_async yields a Boolean.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;

import java.util.List;

@Capability("com.lacie.nas_config.UsersManagement.v1")
public interface IUsersManagementInterface {

   /**
    * The password travels as its own argument rather than inside User.
    */
   @Index(14)
   public abstract User add_user(User user, Password password) throws RoofException;
   @Index(14)
   public abstract ExceptionalFuture<User, RoofException> add_user_async(User user, Password password);

   @Index(19)
   public abstract boolean is_user_login_available(String user_login) throws RoofException;
   @Index(19)
   public abstract ExceptionalFuture<Boolean, RoofException> is_user_login_available_async(String user_login);

   /**
    * offset and count are passed through unchanged; nb_users at index 10 takes no arguments and
    * can be paired with this listing when paging.
    */
   @Index(11)
   public abstract List<User> list_users(int offset, int count) throws RoofException;
   @Index(11)
   public abstract ExceptionalFuture<List<User>, RoofException> list_users_async(int offset, int count);

   @Index(13)
   public abstract List<User> list_users_with_search(ListInfo info) throws RoofException;
   @Index(13)
   public abstract ExceptionalFuture<List<User>, RoofException> list_users_with_search_async(ListInfo info);

   @Index(16)
   public abstract User modify(int user_id, User user) throws RoofException;
   @Index(16)
   public abstract ExceptionalFuture<User, RoofException> modify_async(int user_id, User user);

   @Index(10)
   public abstract int nb_users() throws RoofException;
   @Index(10)
   public abstract ExceptionalFuture<Integer, RoofException> nb_users_async();

   @Index(12)
   public abstract int nb_users_with_search(ListInfo info) throws RoofException;
   @Index(12)
   public abstract ExceptionalFuture<Integer, RoofException> nb_users_with_search_async(ListInfo info);

   @Index(15)
   public abstract void remove_user(int user_id) throws RoofException;
   @Index(15)
   public abstract ExceptionalFuture<Void, RoofException> remove_user_async(int user_id);

   /**
    * Here the password change returns nothing, unlike set_user_password on
    * ISimpleSharingInterface, which returns a SimpleUser.
    */
   @Index(17)
   public abstract void set_user_password(int user_id, Password password) throws RoofException;
   @Index(17)
   public abstract ExceptionalFuture<Void, RoofException> set_user_password_async(int user_id, Password password);

   @Index(18)
   public abstract User set_lanladex_account(int user_id, String lanladex_user_name, BWLanladexID lanladex_id) throws RoofException;
   @Index(18)
   public abstract ExceptionalFuture<User, RoofException> set_lanladex_account_async(int user_id, String lanladex_user_name, BWLanladexID lanladex_id);

}
