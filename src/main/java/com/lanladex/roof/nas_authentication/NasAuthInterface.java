/*
 * Client proxy for the NAS authentication capability. Each method forwards to the base class with
 * the number from the matching @Index, followed by its arguments in declared order. The
 * synchronous methods cast the returned Object to the declared type. The async ones return the
 * base class's future for the same index. The two overrides tell the base class which JNI class
 * holds the native counterparts.
 */
package com.lanladex.roof.nas_authentication;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.BWLanladexID;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.nas_config.SimpleUser;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NasAuthInterface extends AbstractInterface implements INasAuthInterface {

	@Override
	protected ArrayList<Method> getMethods() {
		// The base class looks up the native methods on NasAuthInterfaceJNI, so they must keep
		// @Index values that match the numbers used here.
		return findNativeMethods(NasAuthInterfaceJNI.class);
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return NasAuthInterfaceJNI.class;
	}

	//The followings are the sync methodes
	@Override
	public String get_authentication_token()
			throws RoofException {
		// The cast only succeeds if index 10 on the native side yields a String.
		return (String) callMethod(10);
	}


	@Override
	public void invalidate_token(
			String token)
			throws RoofException {
		callMethod(11, token);
	}


	@Override
	public SimpleUser mySelf()
			throws RoofException {
		return (SimpleUser) callMethod(12);
	}


	@Override
	public void change_password(
			Password password)
			throws RoofException {
		callMethod(13, password);
	}


	@Override
	public void associate_lanladex_account(
			String accessToken, 
			BWLanladexID lanladexId)
			throws RoofException {
		// Arguments go in the same order as associate_lanladex_account_native declares them: token
		// first, then the ID.
		callMethod(14, accessToken, lanladexId);
	}


		
	//The followings are the async methods
	
	@Override
	public ExceptionalFuture<String, RoofException> get_authentication_token_async() {
		// Async calls reuse the synchronous index; the future holds either the result or a
		// RoofException.
		return callMethodAsync(10);
	}


	@Override
	public ExceptionalFuture<Void, RoofException> invalidate_token_async(
			String token) {
		return callMethodAsync(11, token);
	}


	@Override
	public ExceptionalFuture<SimpleUser, RoofException> mySelf_async() {
		return callMethodAsync(12);
	}


	@Override
	public ExceptionalFuture<Void, RoofException> change_password_async(
			Password password) {
		return callMethodAsync(13, password);
	}


	@Override
	public ExceptionalFuture<Void, RoofException> associate_lanladex_account_async(
			String accessToken, 
			BWLanladexID lanladexId) {
		return callMethodAsync(14, accessToken, lanladexId);
	}


		
	}
