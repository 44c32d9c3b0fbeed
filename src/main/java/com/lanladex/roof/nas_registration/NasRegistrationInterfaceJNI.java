/*
 * Native bridge for registration. The constructor loads three libraries unless Flags.slowMode is
 * set. The class declares a blocking and an Async native for each of indices 10 and 11, plus
 * disposeNative and init.
 */
package com.lanladex.roof.nas_registration;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

public class NasRegistrationInterfaceJNI extends AbstractInterfaceJNI {
	public NasRegistrationInterfaceJNI() {
		if (!Flags.slowMode) {
			System.loadLibrary("CommonNasRegistrationLib");
			System.loadLibrary("ClientNasRegistrationLib");
			System.loadLibrary("NasRegistrationJNI");
		}
	}
	
	/**
	 * Synchronized on the instance, so two threads never run disposal on the same object at once.
	 */
	public synchronized native void disposeNative();
	protected native void init(long callbackFunMgrCookie);
	
	
	@Index(10)
	public native boolean is_registration_done_native();
	/**
	 * Like the network natives, it takes transactionId and the callback cookie first and returns
	 * an int.
	 */
	@Index(10)
	public native int is_registration_done_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	
	@Index(11)
	public native void do_register_native();
	@Index(11)
	public native int do_register_nativeAsync(int transactionId, Object callbackFunMgrCookie);
	

}
