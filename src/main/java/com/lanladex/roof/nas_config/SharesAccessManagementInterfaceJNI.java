/*
 * Native entry points for the share-access capability, bound to three libraries that the
 * constructor loads. Each index from 10 to 25 has two methods. The blocking native method returns
 * the result itself, and the nativeAsync method takes idBegin and a listener before the same
 * arguments and returns an int. SharesAccessManagementInterface finds these methods and calls them
 * by @Index, so an index, parameter order or return type changed here must also be changed there.
 */
package com.lanladex.roof.nas_config;

import flags.Flags;

import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.rpc.Index;

import java.util.List;

public class SharesAccessManagementInterfaceJNI extends AbstractInterfaceJNI {

    public SharesAccessManagementInterfaceJNI() {
        // Libraries load only when Flags.slowMode is false; System.loadLibrary throws
        // UnsatisfiedLinkError if one cannot be found, which fails construction.
        if (!Flags.slowMode) {
            System.loadLibrary("CommonUsersGroupsSharesLib");
            System.loadLibrary("ClientUsersGroupsSharesLib");
            System.loadLibrary("UsersGroupsSharesJNI");
        }
    }

    /**
     * init and disposeNative are implemented in the loaded libraries; disposeNative is
     * synchronized, so two threads calling it on one instance run one after the other.
     */
    @Override
    protected native void init(long ME);

    @Override
    public synchronized native void disposeNative();

    /**
     * Access is passed as an object alongside the two ids, which the Java caller sends in the
     * order share_id, user_id, access.
     */
    @Index(10)
    public native void add_user_access_native(int share_id, int user_id, Access access);

    @Index(10)
    public native int add_user_access_nativeAsync(int idBegin, Object listener,
        int share_id, int user_id, Access access);

    @Index(11)
    public native void add_group_access_native(int share_id, int group_id, Access access);

    /**
     * Parameter names take no part in JNI binding, so the second int here carries the group id
     * that add_group_access_async sends.
     */
    @Index(11)
    public native int add_group_access_nativeAsync(int idBegin, Object listener,
        int share_id, int user_id, Access access);

    @Index(12)
    public native void remove_user_access_native(int share_id, int user_id);

    @Index(12)
    public native int remove_user_access_nativeAsync(int idBegin, Object listener,
        int share_id, int user_id);

    @Index(13)
    public native void remove_group_access_native(int share_id, int group_id);

    @Index(13)
    public native int remove_group_access_nativeAsync(int idBegin, Object listener,
        int share_id, int group_id);

    @Index(14)
    public native List<ShareAccess> list_shares_accessed_with_direct_mapping_native(
        int user_id, ListInfo info);

    @Index(14)
    public native int list_shares_accessed_with_direct_mapping_nativeAsync(int idBegin, Object listener,
        int user_id, ListInfo info);

    /**
     * Counts return a primitive int, which reaches the Java caller through callMethod and is cast
     * there to Integer.
     */
    @Index(15)
    public native int nb_shares_accessed_with_direct_mapping_native(int user_id);

    @Index(15)
    public native int nb_shares_accessed_with_direct_mapping_nativeAsync(int idBegin, Object listener,
        int user_id);

    @Index(16)
    public native List<ShareAccessThrough> list_shares_accessed_with_any_mapping_native(
        int user_id, ListInfo info);

    @Index(16)
    public native int list_shares_accessed_with_any_mapping_nativeAsync(int idBegin, Object listener,
        int user_id, ListInfo info);

    @Index(17)
    public native int nb_shares_accessed_with_any_mapping_native(int user_id);

    @Index(17)
    public native int nb_shares_accessed_with_any_mapping_nativeAsync(int idBegin, Object listener,
        int user_id);

    @Index(18)
    public native List<UserAccessThrough> list_users_accessing_with_any_mapping_native(
        int share_id, ListInfo info);

    @Index(18)
    public native int list_users_accessing_with_any_mapping_nativeAsync(int idBegin, Object listener,
        int share_id, ListInfo info);

    @Index(19)
    public native int nb_users_accessing_with_any_mapping_native(int share_id);

    @Index(19)
    public native int nb_users_accessing_with_any_mapping_nativeAsync(int idBegin, Object listener,
        int share_id);

    @Index(20)
    public native List<UserAccess> list_users_accessing_with_direct_mapping_native(
        int share_id, ListInfo info);

    @Index(20)
    public native int list_users_accessing_with_direct_mapping_nativeAsync(int idBegin, Object listener,
        int share_id, ListInfo info);

    @Index(21)
    public native int nb_users_accessing_with_direct_mapping_native(int share_id);

    @Index(21)
    public native int nb_users_accessing_with_direct_mapping_nativeAsync(int idBegin, Object listener,
        int share_id);

    /**
     * The group-access count sits at 22, before its listing at 23, which reverses the order of the
     * earlier user-keyed pairs.
     */
    @Index(22)
    public native int nb_groups_accessing_native(int share_id);

    @Index(22)
    public native int nb_groups_accessing_nativeAsync(int idBegin, Object listener, int share_id);

    @Index(23)
    public native List<GroupAccess> list_groups_accessing_native(
        int share_id, ListInfo info);

    @Index(23)
    public native int list_groups_accessing_nativeAsync(int idBegin, Object listener,
        int share_id, ListInfo info);

    @Index(24)
    public native int nb_shares_accessed_by_group_native(int group_id);

    @Index(24)
    public native int nb_shares_accessed_by_group_nativeAsync(int idBegin, Object listener, int group_id);

    /**
     * This is the highest index in the class, and a new call would need a matching number on both
     * the Java and native sides.
     */
    @Index(25)
    public native List<ShareAccess> list_shares_accessed_by_group_native(
        int group_id, ListInfo info);

    @Index(25)
    public native int list_shares_accessed_by_group_nativeAsync(int idBegin, Object listener,
        int group_id, ListInfo info);

}
