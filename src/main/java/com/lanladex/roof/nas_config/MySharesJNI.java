/*
 * Holds the native entry points for the my-shares capability and loads the libraries they are
 * bound to.
 */
package com.lanladex.roof.nas_config;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

public class MySharesJNI extends AbstractInterfaceJNI {

	public MySharesJNI() {
      if (!Flags.slowMode) {
         System.loadLibrary("CommonNASCommonLib");
         System.loadLibrary("ClientNASCommonLib");
         System.loadLibrary("NASCommonJNI");
      }
   }

   @Override
   protected native void init(long ME);

   @Override
   public synchronized native void disposeNative();


   @Index(10)
   public native List<ShareAccessThrough> myShares_native(ListInfo info);

   /**
    * The async form takes idBegin and a listener before the call's own argument, and it returns an
    * int instead of the list.
    */
   @Index(10)
   public native int myShares_nativeAsync(int idBegin, Object listener, ListInfo info);
}
