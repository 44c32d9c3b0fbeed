/*
 * Java-side wrapper for the simple sharing calls. Each public operation passes a fixed number and
 * its arguments to callMethod for a blocking result, or to callMethodAsync for an
 * ExceptionalFuture. Each number, from 11 to 20, equals the @Index on a pair of native methods in
 * SimpleSharingInterfaceJNI. getMethods adds those natives to the ones inherited from MyShares, so
 * this file and that JNI class must change together.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SimpleSharingInterface extends MyShares implements ISimpleSharingInterface {

	@Override
	protected ArrayList<Method> getMethods() {
		// Starts from the parent's list so the MyShares methods stay reachable; the simple sharing
		// natives are appended after them rather than replacing them.
		ArrayList<Method> r = super.getMethods();
		r.addAll(findNativeMethods(SimpleSharingInterfaceJNI.class));
		return r;
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		// Names the same JNI class that getMethods scans for natives.
		return SimpleSharingInterfaceJNI.class;
	}

	@Override
	public SimpleUser add_user(SimpleUser user) throws RoofException {
		// The 11 matches @Index(11) on add_user_native and add_user_nativeAsync; the cast expects
		// the call to yield a SimpleUser or null.
		return (SimpleUser)callMethod(11, user);
	}
	
	@Override
	public ExceptionalFuture<SimpleUser, RoofException> add_user_async(SimpleUser user) {
		return callMethodAsync(11, user);
	}

	@Override
	public void remove_user(int user_id, boolean delete_data) throws RoofException {
		// No value is returned, so any result from callMethod is dropped; index 12 carries both
		// user_id and delete_data to remove_user_native in that order.
		callMethod(12, user_id, delete_data);
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> remove_user_async(int user_id, boolean delete_data) {
		return callMethodAsync(12, user_id, delete_data);
	}


	@Override
	public SimpleUser modify(int user_id, SimpleUser new_props) throws RoofException {
		return (SimpleUser)callMethod(13, user_id, new_props);
	}
	
	@Override
	public ExceptionalFuture<SimpleUser, RoofException> modify_async(int user_id, SimpleUser new_props) {
		return callMethodAsync(13, user_id, new_props);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<SimpleUser> list_users() throws RoofException {
		// Unchecked cast: the element type is not verified here, so a list holding other objects
		// would fail only when an element is read as a SimpleUser.
		return (List<SimpleUser>)callMethod(14);
	}
	
	@Override
	public ExceptionalFuture<List<SimpleUser>, RoofException> list_users_async() {
		// Same index 14 as list_users; the matching list_users_nativeAsync takes only the request
		// and callback arguments.
		return callMethodAsync(14);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Share> get_public_shares() throws RoofException {
		// Same unchecked cast as list_users, here with Share elements.
		return (List<Share>)callMethod(15);
	}
	
	@Override
	public ExceptionalFuture<List<Share>, RoofException> get_public_shares_async() {
		return callMethodAsync(15);
	}


	@Override
	public Share create_public_share(String share_name) throws RoofException {
		return (Share)callMethod(16, share_name);
	}
	
	@Override
	public ExceptionalFuture<Share, RoofException> create_public_share_async(String share_name) {
		return callMethodAsync(16, share_name);
	}


	@Override
	public void delete_public_share(int share_id) throws RoofException {
		callMethod(17, share_id);
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> delete_public_share_async(int share_id) {
		return callMethodAsync(17, share_id);
	}


	@Override
	public Share modify_public_share(int share_id, Share new_props) throws RoofException {
		// The argument order share_id then new_props follows modify_public_share_native.
		return (Share)callMethod(18, share_id, new_props);
	}
	
	@Override
	public ExceptionalFuture<Share, RoofException> modify_public_share_async(int share_id, Share new_props) {
		return callMethodAsync(18, share_id, new_props);
	}


	@Override
	public SimpleUser set_user_password(int user_id, Password password) throws RoofException {
		// Index 19 here returns the updated SimpleUser, unlike the users-management
		// set_user_password, which returns nothing.
		return (SimpleUser)callMethod(19, user_id, password);
	}

	@Override
	public ExceptionalFuture<SimpleUser, RoofException> set_user_password_async(int user_id, Password password) {
		return callMethodAsync(19, user_id, password);
	}

	/**
	 * The argument order user_id, lanladex_name, lanladex_id must stay aligned with the parameters of
	 * set_lanladex_account_native.
	 */
	@Override
	public SimpleUser set_lanladex_account(int user_id, String lanladex_name, BWLanladexID lanladex_id) throws RoofException {
		// Index 20 is the highest used in this interface.
		return (SimpleUser)callMethod(20, user_id, lanladex_name, lanladex_id);
	}
	
	@Override
	public ExceptionalFuture<SimpleUser, RoofException> set_lanladex_account_async(int user_id, String lanladex_name, BWLanladexID lanladex_id) {
		return callMethodAsync(20, user_id, lanladex_name, lanladex_id);
	}

}
