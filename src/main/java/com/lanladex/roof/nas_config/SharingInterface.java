/*
 * Client side of the share-management capability, built on MyShares so that it also answers
 * myShares at index 10. getMethods joins the native methods found on MySharesJNI with those of
 * SharingInterfaceJNI. getJNIClass names SharingInterfaceJNI, which extends MySharesJNI and so
 * also carries the inherited index-10 native methods. The share calls take indexes 11 to 19, after
 * the one index the parent uses. Each blocking method casts the callMethod result, and its _async
 * twin returns the callMethodAsync future.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SharingInterface extends MyShares implements ISharingInterface {

   @Override
   protected ArrayList<Method> getMethods() {
      // The parent's list comes first and is extended in place, so the returned list holds the
      // MySharesJNI methods followed by the SharingInterfaceJNI ones.
      ArrayList<Method> methods = super.getMethods();
      methods.addAll(findNativeMethods(SharingInterfaceJNI.class));
      return methods;
   }

   @Override
   protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
      return SharingInterfaceJNI.class;
   }

   @Override
   public com.lanladex.roof.nas_config.Share add_share(com.lanladex.roof.nas_config.Share share) throws  RoofException {
      return (com.lanladex.roof.nas_config.Share) callMethod(11, share);
   }
   @Override
   public ExceptionalFuture<com.lanladex.roof.nas_config.Share, RoofException> add_share_async(com.lanladex.roof.nas_config.Share share) {
      return callMethodAsync(11, share);
   }

   @Override
   public void remove_share(int share_id) throws  RoofException {
      callMethod(12, share_id);
   }
   @Override
   public ExceptionalFuture<Void, RoofException> remove_share_async(int share_id) {
      return callMethodAsync(12, share_id);
   }

   @Override
   public List<com.lanladex.roof.nas_config.Share> list(int offset, int count) throws  RoofException {
      // offset and count go through in that order; nb_shares at 14 takes no arguments, while
      // nb_shares_with_search at 16 takes the same ListInfo as list_with_search at 15.
      return (List) callMethod(13, offset, count);
   }
   @Override
   public ExceptionalFuture<List<com.lanladex.roof.nas_config.Share>, RoofException> list_async(int offset, int count) {
      return callMethodAsync(13, offset, count);
   }

   @Override
   public int nb_shares() throws  RoofException {
      return (Integer) callMethod(14);
   }
   @Override
   public ExceptionalFuture<Integer, RoofException> nb_shares_async() {
      return callMethodAsync(14);
   }

   @Override
   public List<com.lanladex.roof.nas_config.Share> list_with_search(com.lanladex.roof.nas_config.ListInfo info) throws  RoofException {
      return (List) callMethod(15, info);
   }
   @Override
   public ExceptionalFuture<List<com.lanladex.roof.nas_config.Share>, RoofException> list_with_search_async(com.lanladex.roof.nas_config.ListInfo info) {
      return callMethodAsync(15, info);
   }

   @Override
   public int nb_shares_with_search(com.lanladex.roof.nas_config.ListInfo info) throws  RoofException {
      return (Integer) callMethod(16, info);
   }
   @Override
   public ExceptionalFuture<Integer, RoofException> nb_shares_with_search_async(com.lanladex.roof.nas_config.ListInfo info) {
      return callMethodAsync(16, info);
   }

   @Override
   public boolean is_share_name_available(String share_name) throws  RoofException {
      // The Boolean is unboxed, so a null from callMethod would throw NullPointerException; the
      // same holds for the Integer casts at 14 and 16.
      return (Boolean) callMethod(17, share_name);
   }
   @Override
   public ExceptionalFuture<Boolean, RoofException> is_share_name_available_async(String share_name) {
      return callMethodAsync(17, share_name);
   }

   @Override
   public com.lanladex.roof.nas_config.Share get_share_by_name(String share_name) throws  RoofException {
      // The lookup by name returns the cast Share directly, with no null check on the result.
      return (com.lanladex.roof.nas_config.Share) callMethod(18, share_name);
   }
   @Override
   public ExceptionalFuture<com.lanladex.roof.nas_config.Share, RoofException> get_share_by_name_async(String share_name) {
      return callMethodAsync(18, share_name);
   }

   @Override
   public com.lanladex.roof.nas_config.Share modify_share(int share_id, com.lanladex.roof.nas_config.Share share) throws  RoofException {
      // share_id is sent before share, which is the order modify_share_native declares.
      return (com.lanladex.roof.nas_config.Share) callMethod(19, share_id, share);
   }
   @Override
   public ExceptionalFuture<com.lanladex.roof.nas_config.Share, RoofException> modify_share_async(int share_id, com.lanladex.roof.nas_config.Share share) {
      return callMethodAsync(19, share_id, share);
   }
}
