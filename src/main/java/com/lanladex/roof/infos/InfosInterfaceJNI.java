/*
 * Declares the natives behind the information interface: for each @Index a blocking native and an
 * async native that takes a request ID and a futures object, plus init and disposeNative.
 */
package com.lanladex.roof.infos;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.nio.ByteBuffer;

public class InfosInterfaceJNI extends AbstractInterfaceJNI {
	
	public InfosInterfaceJNI() {
		// The three libraries load only when Flags.slowMode is false; when it is set, the
		// constructor loads nothing.
		if (! Flags.slowMode) {
			// load libraries
			System.loadLibrary("CommonInfosLib");
			System.loadLibrary("ClientInfosLib");
			System.loadLibrary("InfosJNI");
		}
	}
	
	@Override
	protected native void init(long data);
	
	@Index(10)
	public native ByteBuffer product_image_native(ByteBuffer product_name);
	
	@Index(10)
	public native int product_image_nativeAsync(int requestID, Object futures, ByteBuffer product_name);
	
	@Override
	public synchronized native void disposeNative();
	
	@Index(11)
	public native GeneralInfo get_infos_native();
	
	@Index(11)
	public native int get_infos_nativeAsync(int requestID, Object futures);
}
