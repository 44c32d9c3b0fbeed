/*
 * Implements the volumes interface by routing each method through AbstractInterface by its index.
 * Blocking results are cast to the declared type and async futures are returned untouched. The
 * method list comes from VolumesFileIOInterfaceJNI.
 */
package com.lanladex.roof.infos;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VolumesFileIOInterface extends AbstractInterface implements IVolumesFileIOInterface  {
	@Override
	protected ArrayList<Method> getMethods() {
		return findNativeMethods(VolumesFileIOInterfaceJNI.class);
	}
	
	@Override
	protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
		return VolumesFileIOInterfaceJNI.class;
	}

	@Override
	public int get_number_of_volumes() throws RoofException {
		// The Integer result is unboxed on return, so a null result would throw
		// NullPointerException.
		return ((Integer)callMethod(10));
	}

	@Override
	public ExceptionalFuture<Integer, RoofException> get_number_of_volumes_async() {
		return(callMethodAsync(10));
	}

	@Override
	public List<VolumesFileIO> get_infos() throws RoofException {
		// The cast to List<VolumesFileIO> is unchecked, so element types are not verified here.
		return ((List<VolumesFileIO>)callMethod(11));
	}

	@Override
	public ExceptionalFuture<List<VolumesFileIO>, RoofException> get_infos_async() {
		return(callMethodAsync(11));
	}
	
}
