/*
 * Implements INasRegistrationInterface by passing each method's index, 10 or 11, to callMethod or
 * callMethodAsync in AbstractInterface. NasRegistrationInterfaceJNI supplies both the native
 * methods and the JNI class.
 */
package com.lanladex.roof.nas_registration;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class NasRegistrationInterface extends AbstractInterface implements INasRegistrationInterface {
	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(NasRegistrationInterfaceJNI.class);
	}

	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return NasRegistrationInterfaceJNI.class;
	}

	/**
	 * Unboxing the Boolean result throws NullPointerException if callMethod returns null.
	 */
	@Override
	public boolean is_registration_done() throws RoofException  {
		return (Boolean) callMethod(10);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> is_registration_done_async() {
		return callMethodAsync(10);
	}

	@Override
	public void do_register() throws RoofException  {
		callMethod(11);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> do_register_async() {
		return callMethodAsync(11);
	}

}
