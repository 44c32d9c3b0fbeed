/*
 * Declares the native Welcome Xp methods that WelcomeXpInterface reaches by index. For each index
 * from 10 to 18 there is a blocking native that returns the result directly and an async native
 * that also takes a request id and a future object and returns an int. The constructor loads the
 * three native libraries unless Flags.slowMode is set.
 */
package com.lanladex.roof.welcomexp;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.rpc.Index;

import flags.Flags;

public class WelcomeXpInterfaceJNI extends AbstractInterfaceJNI {

    /**
     * The libraries load on each construction, before any native method on the instance is called;
     * System.loadLibrary ignores a library that the same class loader has already loaded.
     */
    public WelcomeXpInterfaceJNI() {
        if(!Flags.slowMode) {
    	System.loadLibrary("CommonWelcomeLib");
    	System.loadLibrary("ClientWelcomeLib");
    	System.loadLibrary("WelcomeJNI");	
        }
    }

    public synchronized native void disposeNative();

    /**
     * Takes the native device client handle as a long and overrides the base class's init.
     */
    @Override
    protected native void init(long deviceClientPointer);

    
    
    @Index(10)
    public native void set_admin_native(java.lang.String userName,
            Password password);

    /**
     * Async form: requestId and future come first, followed by the same arguments as the blocking
     * native.
     */
    @Index(10)
    public native int set_admin_nativeAsync(int requestId, Object future,
            java.lang.String userName, Password password);

    @Index(11)
    public native java.lang.String get_admin_name_native();

    @Index(11)
    public native int  get_admin_name_nativeAsync(int requestId, Object future);
    
    @Index(12)
    public native boolean set_product_name_native(java.lang.String productName);
    
    @Index(12)
    public native int set_product_name_nativeAsync(int requestId,Object future, java.lang.String productName);
    
    @Index(13)
    public native String get_product_name_native();
    
    @Index(13)
    public native int get_product_name_nativeAsync(int requestId, Object future);
    
    @Index(14)
    public native void set_welcome_done_native();
    @Index(14)
    public native int set_welcome_done_nativeAsync(int requestId, Object future);
    
    @Index(15)
    public native boolean get_welcome_done_native();
    
    @Index(15)
    public native int get_welcome_done_nativeAsync(int requestId, Object future);

    @Index(16)
    public native int welcome_status_native();
    @Index(16)
    public native int welcome_status_nativeAsync(int requestId, Object future);
    
    @Index(17)
    public native String get_public_share_name_native();
    

    @Index(17)
    public native int get_public_share_name_nativeAsync(int requestId, Object future);
    
    @Index(18)
    public native void set_public_share_name_native(String name);


    @Index(18)
    public native int set_public_share_name_nativeAsync(int requestId, Object future, String name);

    
}
