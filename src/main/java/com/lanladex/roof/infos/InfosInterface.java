/*
 * Implements the information interface by routing each method through AbstractInterface by its
 * index. Blocking calls go through callMethod and are cast to the declared type, while async calls
 * return callMethodAsync's future directly. The method list comes from findNativeMethods on
 * InfosInterfaceJNI.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class InfosInterface extends AbstractInterface implements IInfosInterface  {
	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(InfosInterfaceJNI.class);
	}
	
	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return InfosInterfaceJNI.class;
	}	

	@Override
	public ByteBuffer product_image(ByteBuffer product_name)
			throws RoofException {
		// Index 10 here matches the @Index on the product_image natives in InfosInterfaceJNI.
		return ((ByteBuffer)callMethod(10, product_name));
	}

	@Override
	public ExceptionalFuture<ByteBuffer, RoofException> product_image_async(ByteBuffer product_name) {
		return(callMethodAsync(10, product_name));
	}

	@Override
	public GeneralInfo get_infos() throws RoofException {
		return ((GeneralInfo)callMethod(11));
	}

	@Override
	public ExceptionalFuture<GeneralInfo, RoofException> get_infos_async() {
		return(callMethodAsync(11));
	}
	
}
