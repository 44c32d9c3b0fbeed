/*
 * Java-side wrapper for user management: counting, paging and searching users, adding and removing
 * them, changing their properties, password and lanladex account, and checking whether a login is
 * free. Each operation passes a fixed number and its arguments to callMethod for a blocking
 * result, or to callMethodAsync for an ExceptionalFuture. The numbers 10 to 19 equal the @Index
 * values in UsersManagementInterfaceJNI. Because this class extends AbstractInterface directly,
 * getMethods returns only the natives of that JNI class.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UsersManagementInterface extends AbstractInterface implements IUsersManagementInterface {
	
	@Override
	protected ArrayList<Method> getMethods() {
		// Unlike SimpleSharingInterface, no parent list is merged here.
		return findNativeMethods(UsersManagementInterfaceJNI.class);
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return UsersManagementInterfaceJNI.class;
	}

	@Override
	public int nb_users() throws RoofException {
		// The result is cast to Integer and then unboxed to int, so a null result would throw
		// NullPointerException here.
		return (Integer)callMethod(10);
	}
	
	@Override
	public ExceptionalFuture<Integer, RoofException> nb_users_async() {
		return callMethodAsync(10);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<User> list_users(int offset, int count) throws RoofException {
		// offset and count are passed on unchanged, with no range check on this side.
		return (List<User>)callMethod(11, offset, count);
	}
	
	@Override
	public ExceptionalFuture<List<User>, RoofException> list_users_async(int offset, int count) {
		return callMethodAsync(11, offset, count);
	}


	@Override
	public int nb_users_with_search(ListInfo li) throws RoofException {
		// Takes the same ListInfo as list_users_with_search at index 13, which lists the users
		// this call counts.
		return (Integer)callMethod(12, li);
	}
	
	@Override
	public ExceptionalFuture<Integer, RoofException> nb_users_with_search_async(ListInfo li) {
		return callMethodAsync(12, li);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<User> list_users_with_search(ListInfo li) throws RoofException {
		return (List<User>)callMethod(13, li);
	}
	
	@Override
	public ExceptionalFuture<List<User>, RoofException> list_users_with_search_async(ListInfo li) {
		return callMethodAsync(13, li);
	}


	@Override
	public User add_user(User user, Password password) throws RoofException {
		// user and password go in that order, matching add_user_native(User, Password).
		return (User)callMethod(14, user, password);
	}
	
	@Override
	public ExceptionalFuture<User, RoofException> add_user_async(User user, Password password) {
		return callMethodAsync(14, user, password);
	}


	@Override
	public void remove_user(int userToRemove) throws RoofException {
		// Takes only the user id; there is no delete_data flag, unlike the simple-sharing
		// remove_user.
		callMethod(15, userToRemove);
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> remove_user_async(int userToRemove) {
		return callMethodAsync(15, userToRemove);
	}


	@Override
	public User modify(int userToChange, User new_props) throws RoofException {
		return (User)callMethod(16, userToChange, new_props);
	}
	
	@Override
	public ExceptionalFuture<User, RoofException> modify_async(int userToChange, User new_props) {
		return callMethodAsync(16, userToChange, new_props);
	}


	@Override
	public void set_user_password(int userToChange, Password password) throws RoofException {
		// Returns nothing, unlike SimpleSharingInterface.set_user_password, which returns the
		// updated SimpleUser.
		callMethod(17, userToChange, password);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> set_user_password_async(int userToChange, Password password) {
		return callMethodAsync(17, userToChange, password);
	}


	@Override
	public User set_lanladex_account(int userToChange, String lanladex_name, BWLanladexID lanladex_id) throws RoofException {
		return (User)callMethod(18, userToChange, lanladex_name, lanladex_id);
	}

	@Override
	public ExceptionalFuture<User, RoofException> set_lanladex_account_async(int userToChange, String lanladex_name, BWLanladexID lanladex_id) {
		return callMethodAsync(18, userToChange, lanladex_name, lanladex_id);
	}


	@Override
	public boolean is_user_login_available(String login) throws RoofException {
		// Cast to Boolean and then unboxed, so a null result would throw NullPointerException.
		return (Boolean)callMethod(19, login);
	}
	
	@Override
	public ExceptionalFuture<Boolean, RoofException> is_user_login_available_async(String login) {
		// Index 19 is the highest used in this interface.
		return callMethodAsync(19, login);
	}

}
