/*
 * Client side of the share-access capability: granting and revoking user or group access to a
 * share, and listing or counting which shares a user or group reaches and which users or groups
 * reach a share. Each blocking method passes its index and arguments to callMethod and casts the
 * result, while its _async twin passes the same index and arguments to callMethodAsync. The base
 * class resolves those indexes against the native methods that getMethods collects from
 * SharesAccessManagementInterfaceJNI. Every number here must therefore match an @Index there, and
 * the arguments must keep the order of the native parameters.
 */
package com.lanladex.roof.nas_config;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.AbstractInterfaceJNI;
import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SharesAccessManagementInterface extends AbstractInterface implements ISharesAccessManagementInterface {

    /**
     * Only SharesAccessManagementInterfaceJNI is searched, so indexes 10 to 25 are the whole set
     * this class can call.
     */
    @Override
    protected ArrayList<Method> getMethods() {
        return findNativeMethods(SharesAccessManagementInterfaceJNI.class);
    }

    @Override
    protected Class<? extends AbstractInterfaceJNI> getJNIClass() {
        return SharesAccessManagementInterfaceJNI.class;
    }

    @Override
    public void add_user_access(int share_id, int user_id, Access access) throws RoofException {
        // share_id comes first, then user_id, then access, matching add_user_access_native;
        // swapping the two ints would still compile but would send each id in the other's slot.
        callMethod(10, share_id, user_id, access);
    }

    @Override
    public ExceptionalFuture<Void, RoofException> add_user_access_async(int share_id, int user_id, Access access) {
        return callMethodAsync(10, share_id, user_id, access);
    }

    @Override
    public void add_group_access(int share_id, int group_id, Access access) throws RoofException {
        // Same shape as add_user_access but under index 11, with a group id in the second slot.
        callMethod(11, share_id, group_id, access);
    }

    @Override
    public ExceptionalFuture<Void, RoofException> add_group_access_async(int share_id, int group_id, Access access) {
        return callMethodAsync(11, share_id, group_id, access);
    }

    @Override
    public void remove_user_access(int share_id, int user_id) throws RoofException {
        callMethod(12, share_id, user_id);
    }

    @Override
    public ExceptionalFuture<Void, RoofException> remove_user_access_async(int share_id, int user_id) {
        return callMethodAsync(12, share_id, user_id);
    }

    @Override
    public void remove_group_access(int share_id, int group_id) throws RoofException {
        callMethod(13, share_id, group_id);
    }

    @Override
    public ExceptionalFuture<Void, RoofException> remove_group_access_async(int share_id, int group_id) {
        return callMethodAsync(13, share_id, group_id);
    }

    @Override
    public List<ShareAccess> list_shares_accessed_with_direct_mapping(int user_id, ListInfo info) throws RoofException {
        // Direct mapping yields ShareAccess entries, while the any-mapping listing at index 16
        // yields ShareAccessThrough; the raw List cast leaves element types unchecked.
        return (List) callMethod(14, user_id, info);
    }

    @Override
    public ExceptionalFuture<List<ShareAccess>, RoofException>
            list_shares_accessed_with_direct_mapping_async(int user_id, ListInfo info) {
        return callMethodAsync(14, user_id, info);
    }

    @Override
    public int nb_shares_accessed_with_direct_mapping(int user_id) throws RoofException {
        // The result is unboxed from Integer, so a null from callMethod would throw
        // NullPointerException here; the _async form keeps the value boxed.
        return (Integer) callMethod(15, user_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_shares_accessed_with_direct_mapping_async(int user_id) {
        return callMethodAsync(15, user_id);
    }

    @Override
    public List<ShareAccessThrough> list_shares_accessed_with_any_mapping(int user_id, ListInfo info) throws RoofException {
        // For indexes 14 to 21 each listing is followed by its count at the next number, for
        // example 16 here and 17 for nb_shares_accessed_with_any_mapping; from 22 on, the count
        // comes first.
        return (List) callMethod(16, user_id, info);
    }

    @Override
    public ExceptionalFuture<List<ShareAccessThrough>, RoofException>
            list_shares_accessed_with_any_mapping_async(int user_id, ListInfo info) {
        return callMethodAsync(16, user_id, info);
    }

    @Override
    public int nb_shares_accessed_with_any_mapping(int user_id) throws RoofException {
        return (Integer) callMethod(17, user_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_shares_accessed_with_any_mapping_async(int user_id) {
        return callMethodAsync(17, user_id);
    }

    @Override
    public List<UserAccessThrough> list_users_accessing_with_any_mapping(int share_id, ListInfo info) throws RoofException {
        // Queries keyed by share_id return who reaches the share: UserAccessThrough for any
        // mapping here, and UserAccess for direct mapping at 20.
        return (List) callMethod(18, share_id, info);
    }

    @Override
    public ExceptionalFuture<List<UserAccessThrough>, RoofException>
            list_users_accessing_with_any_mapping_async(int share_id, ListInfo info) {
        return callMethodAsync(18, share_id, info);
    }

    @Override
    public int nb_users_accessing_with_any_mapping(int share_id) throws RoofException {
        return (Integer) callMethod(19, share_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_users_accessing_with_any_mapping_async(int share_id) {
        return callMethodAsync(19, share_id);
    }

    @Override
    public List<UserAccess> list_users_accessing_with_direct_mapping(int share_id, ListInfo info) throws RoofException {
        return (List) callMethod(20, share_id, info);
    }

    @Override
    public ExceptionalFuture<List<UserAccess>, RoofException>
            list_users_accessing_with_direct_mapping_async(int share_id, ListInfo info) {
        return callMethodAsync(20, share_id, info);
    }

    @Override
    public int nb_users_accessing_with_direct_mapping(int share_id) throws RoofException {
        return (Integer) callMethod(21, share_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_users_accessing_with_direct_mapping_async(int share_id) {
        return callMethodAsync(21, share_id);
    }

    @Override
    public int nb_groups_accessing(int share_id) throws RoofException {
        // From index 22 the count precedes its listing: nb_groups_accessing is 22 and
        // list_groups_accessing is 23, then 24 and 25 for the group-keyed pair.
        return (Integer) callMethod(22, share_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_groups_accessing_async(int share_id) {
        return callMethodAsync(22, share_id);
    }

    @Override
    public List<GroupAccess> list_groups_accessing(int share_id, ListInfo info) throws RoofException {
        return (List) callMethod(23, share_id, info);
    }

    @Override
    public ExceptionalFuture<List<GroupAccess>, RoofException>
            list_groups_accessing_async(int share_id, ListInfo info) {
        return callMethodAsync(23, share_id, info);
    }

    @Override
    public int nb_shares_accessed_by_group(int group_id) throws RoofException {
        return (Integer) callMethod(24, group_id);
    }

    @Override
    public ExceptionalFuture<Integer, RoofException> nb_shares_accessed_by_group_async(int group_id) {
        return callMethodAsync(24, group_id);
    }

    @Override
    public List<ShareAccess> list_shares_accessed_by_group(int group_id, ListInfo info) throws RoofException {
        // The group-keyed listing returns ShareAccess, the same element type as the direct-mapping
        // user listing at 14.
        return (List) callMethod(25, group_id, info);
    }

    @Override
    public ExceptionalFuture<List<ShareAccess>, RoofException>
            list_shares_accessed_by_group_async(int group_id, ListInfo info) {
        return callMethodAsync(25, group_id, info);
    }

}
