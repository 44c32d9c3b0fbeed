/*
 * Client proxy for group management. Every method passes its @Index number and its arguments, in
 * declared order, to the base class. Synchronous methods cast the Object they get back to the
 * declared return type. Async methods hand back the base class's future for the same index.
 * getMethods and getJNIClass point the base class at GroupsManagementInterfaceJNI, whose native
 * methods carry matching @Index values from 10 to 20.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Groups management interface.
  * This interface provides functions to manage the groups and associate the users with a group.
  */
public class GroupsManagementInterface extends AbstractInterface implements IGroupsManagementInterface {

	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(GroupsManagementInterfaceJNI.class);
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return GroupsManagementInterfaceJNI.class;
	}

	//The followings are the sync methodes
	@Override
	public List<Group> list_groups(
			int offset, 
			int limit)
			throws RoofException {
		// The cast to List<Group> is unchecked: generics are erased, so a wrong element type only
		// fails when an element is read.
		return (List<Group>) callMethod(10, offset, limit);
	}


	@Override
	public int nb_groups()
			throws RoofException {
		// Casting Object to int unboxes an Integer. A null result throws NullPointerException
		// here, and a non-Integer throws ClassCastException.
		return (int) callMethod(11);
	}


	@Override
	public Group add_group(
			String name, 
			String description)
			throws RoofException {
		return (Group) callMethod(12, name, description);
	}


	@Override
	public void remove_group(
			int groupId)
			throws RoofException {
		callMethod(13, groupId);
	}


	@Override
	public Group modify(
			int groupId, 
			Group group)
			throws RoofException {
		return (Group) callMethod(14, groupId, group);
	}


	@Override
	public boolean is_group_name_available(
			String groupName)
			throws RoofException {
		// Unboxes a Boolean in the same way as the int casts.
		return (boolean) callMethod(15, groupName);
	}


	@Override
	public List<Integer> add_users_to_group(
			int groupId, 
			List<Integer> usersId)
			throws RoofException {
		// Per the interface, the list holds one code per requested user ID, with 0 meaning that
		// user was added.
		return (List<Integer>) callMethod(16, groupId, usersId);
	}


	@Override
	public List<Integer> remove_users_from_group(
			int groupId, 
			List<Integer> usersId)
			throws RoofException {
		return (List<Integer>) callMethod(17, groupId, usersId);
	}


	@Override
	public List<User> list_users_in_group(
			int groupId, 
			int offset, 
			int limit)
			throws RoofException {
		// The argument order groupId, offset, limit must match list_users_in_group_native.
		return (List<User>) callMethod(18, groupId, offset, limit);
	}


	@Override
	public int nb_users_in_group(
			int groupId)
			throws RoofException {
		return (int) callMethod(19, groupId);
	}


	@Override
	public List<Group> my_groups()
			throws RoofException {
		return (List<Group>) callMethod(20);
	}


		
	//The followings are the async methods
	
	@Override
	public ExceptionalFuture<List<Group>, RoofException> list_groups_async(
			int offset, 
			int limit) {
		// Async methods reuse the synchronous method's index; only the way the result is delivered
		// differs.
		return callMethodAsync(10, offset, limit);
	}


	@Override
	public ExceptionalFuture<Integer, RoofException> nb_groups_async() {
		// The synchronous int becomes Integer here, because a future's type argument cannot be
		// primitive.
		return callMethodAsync(11);
	}


	@Override
	public ExceptionalFuture<Group, RoofException> add_group_async(
			String name, 
			String description) {
		return callMethodAsync(12, name, description);
	}


	@Override
	public ExceptionalFuture<Void, RoofException> remove_group_async(
			int groupId) {
		// Void futures complete with no value; only completion or a RoofException carries meaning.
		return callMethodAsync(13, groupId);
	}


	@Override
	public ExceptionalFuture<Group, RoofException> modify_async(
			int groupId, 
			Group group) {
		return callMethodAsync(14, groupId, group);
	}


	@Override
	public ExceptionalFuture<Boolean, RoofException> is_group_name_available_async(
			String groupName) {
		return callMethodAsync(15, groupName);
	}


	@Override
	public ExceptionalFuture<List<Integer>, RoofException> add_users_to_group_async(
			int groupId, 
			List<Integer> usersId) {
		return callMethodAsync(16, groupId, usersId);
	}


	@Override
	public ExceptionalFuture<List<Integer>, RoofException> remove_users_from_group_async(
			int groupId, 
			List<Integer> usersId) {
		return callMethodAsync(17, groupId, usersId);
	}


	@Override
	public ExceptionalFuture<List<User>, RoofException> list_users_in_group_async(
			int groupId, 
			int offset, 
			int limit) {
		return callMethodAsync(18, groupId, offset, limit);
	}


	@Override
	public ExceptionalFuture<Integer, RoofException> nb_users_in_group_async(
			int groupId) {
		return callMethodAsync(19, groupId);
	}


	@Override
	public ExceptionalFuture<List<Group>, RoofException> my_groups_async() {
		return callMethodAsync(20);
	}


		
	}
