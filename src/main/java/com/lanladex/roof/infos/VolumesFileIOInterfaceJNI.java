/*
 * Declares the natives behind the volumes interface: for each @Index a blocking native and an
 * int-returning async native that takes a request ID and a futures object, plus init and
 * disposeNative.
 */
package com.lanladex.roof.infos;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

public class VolumesFileIOInterfaceJNI extends AbstractInterfaceJNI {
	
	public VolumesFileIOInterfaceJNI() {
		// The libraries load only when Flags.slowMode is false.
		if (! Flags.slowMode) {
			// load libraries
			System.loadLibrary("CommonVolumesFileIOLib");
			System.loadLibrary("ClientVolumesFileIOLib");
			System.loadLibrary("VolumesFileIOJNI");
		}
	}
	
	@Override
	protected native void init(long data);
	
	@Index(10)
	public native int get_number_of_volumes_native();
	
	@Index(10)
	public native int get_number_of_volumes_nativeAsync(int requestID, Object futures);
	
	@Index(11)
	public native List<VolumesFileIO> get_infos_native();
	
	@Index(11)
	public native int get_infos_nativeAsync(int requestID, Object futures);
	
	
	@Override
	public synchronized native void disposeNative();
}
