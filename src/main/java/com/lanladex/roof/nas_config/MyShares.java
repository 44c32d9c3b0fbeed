/*
 * Client side of the my-shares capability. The call is forwarded by number to the base class,
 * which dispatches it to the native methods that getMethods finds on MySharesJNI.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyShares extends AbstractInterface implements IMyShares {

   @Override
   protected ArrayList<Method> getMethods() {
      return findNativeMethods(MySharesJNI.class);
   }

   @Override
   protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
      return MySharesJNI.class;
   }

   @Override
   public List<ShareAccessThrough> myShares(ListInfo info) throws  RoofException {
      // The raw List cast is unchecked, so the elements are not verified as ShareAccessThrough at
      // this point.
      return (List) callMethod(10, info);
   }

   @Override
   public ExceptionalFuture<List<ShareAccessThrough>, RoofException> myShares_async(ListInfo info) {
      return callMethodAsync(10, info);
   }
}
