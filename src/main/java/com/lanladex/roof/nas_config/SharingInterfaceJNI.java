/*
 * Native entry points for the share-management calls at indexes 11 to 19, added to the index-10
 * my-shares methods inherited from MySharesJNI. Blocking natives return the result itself, and
 * each nativeAsync twin takes idBegin and a listener first and returns an int.
 */
package com.lanladex.roof.nas_config;

import flags.Flags;

import com.lanladex.roof.rpc.Index;

import java.util.List;

public class SharingInterfaceJNI extends MySharesJNI {

    /**
     * The implicit super() runs MySharesJNI's constructor first, so when Flags.slowMode is false
     * six libraries are loaded in all: the three NAS ones, then these three.
     */
    public SharingInterfaceJNI() {
        if (!Flags.slowMode) {
            System.loadLibrary("CommonUsersGroupsSharesLib");
            System.loadLibrary("ClientUsersGroupsSharesLib");
            System.loadLibrary("UsersGroupsSharesJNI");
        }
    }

    /**
     * init and disposeNative are redeclared as native here, so this class's own native
     * implementations are bound in place of the parent's.
     */
    @Override
    protected native void init(long ME);

    @Override
    public synchronized native void disposeNative();

    @Index(11)
    public native Share add_share_native(Share share);

    @Index(11)
    public native int add_share_nativeAsync(int idBegin, Object listener, Share share);

    @Index(12)
    public native void remove_share_native(int share_id);

    @Index(12)
    public native int remove_share_nativeAsync(int idBegin, Object listener, int share_id);

    @Index(13)
    public native List<Share> list_native(int offset, int count);

    @Index(13)
    public native int list_nativeAsync(int idBegin, Object listener, int offset, int count);

    @Index(14)
    public native int nb_shares_native();

    /**
     * With no arguments of its own, the async count takes only idBegin and the listener.
     */
    @Index(14)
    public native int nb_shares_nativeAsync(int idBegin, Object listener);

    @Index(15)
    public native List<Share> list_with_search_native(ListInfo info);

    @Index(15)
    public native int list_with_search_nativeAsync(int idBegin, Object listener, ListInfo info);

    @Index(16)
    public native int nb_shares_with_search_native(ListInfo info);

    @Index(16)
    public native int nb_shares_with_search_nativeAsync(int idBegin, Object listener, ListInfo info);

    @Index(17)
    public native boolean is_share_name_available_native(String share_name);

    @Index(17)
    public native int is_share_name_available_nativeAsync(int idBegin, Object listener, String share_name);

    @Index(18)
    public native Share get_share_by_name_native(String share_name);

    @Index(18)
    public native int get_share_by_name_nativeAsync(int idBegin, Object listener, String share_name);

    @Index(19)
    public native Share modify_share_native(int share_id, Share share);

    @Index(19)
    public native int modify_share_nativeAsync(int idBegin, Object listener, int share_id, Share share);

}
