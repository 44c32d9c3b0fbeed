/*
 * Holds a group's roles by owner key, with the admin and default role ids. The default role can
 * carry an optional fixed key and a group secret wrapped under a keyset key, and a company link
 * encrypts the admin role's key under a company public key. The admin role stores every role's key
 * through putKey, which keyFor reads back, so unlockAdminRole opens the admin from the company
 * link, and writeRoleKeys, propagateKey, updateFromRole and refreshRole then open the other roles
 * from it. getDefaultRole can open the default role without the admin, through the fixed key or
 * the group secret.
 */
package app.group;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.digest.DigestException;
import errors.ConnectionError;
import errors.ElementException;
import errors.WrappedCacheException;
import app.entity2.CompanyPowerKeys;
import app.entity2.RoleReference;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.security.KeysetName;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageException;
import app.transaction.LockSet;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;

public class GroupRoles extends BaseMessage implements Cloneable {
    /**
     * Cloning goes through copy, so each role is duplicated rather than shared.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Deprecated
    GroupRoles(GroupElement group, GroupState groupState, LockSet lockSet) throws ConnectionError {
        // The group state must describe its current target; its leader becomes the default role
        // and the target peer's owner becomes the admin role.
        assert groupState.isTargetCurrent();

        defaultRoleId = groupState.getLeaderId();
        adminRoleId = groupState.getTargetPeer().getOwner();
        roles = groupState.getPeerStates();

        // adminKey holds the default role's key, not the admin role's key. It becomes every role's
        // invite key and, when the state is flagged, both the fixed key and the default role's
        // group key.
        final Role adminRole = roles.get(adminRoleId);
        SymmetricKey adminKey = roles.get(defaultRoleId).getKey();
        if (groupState.isFlagged()) {
            fixedKey = adminKey;
            roles.get(defaultRoleId).setGroupKey(adminKey);

        }
        for (Role role : roles.values()) {
            assert role.hasKey();
            role.attach(group, lockSet);
            role.updateInviteKey(adminKey);
            // The admin role is itself in roles, so it also receives its own key here.
            adminRole.putKey(role.getOwner(), role.getKey());
        }
    }

    public GroupRoles(GroupElement group,
                      SymmetricKey companyKey,
                      KeyPairGeneratorThread keyGenerator, KeyPairGeneratorThread memberKeyGenerator,
                      app.crypto.KeyPair companyAdminKeyPair, LockSet lockSet, boolean allMembersAreWriters)
            throws ConnectionError, InterruptedException {

        roles = new HashMap<ElementKey, Role>();

        // The admin role is built from the company key and the company admin key pair. The
        // moderator and member roles draw their key pairs from the given generator threads, and
        // the member gets GROUP_WRITER when allMembersAreWriters, else GROUP_POSTER.
        Role groupAdminRole = new Role(group, companyKey, companyAdminKeyPair);
        groupAdminRole.attach(group, lockSet, true);

        Role groupModRole = new Role(group, "Moderator", keyGenerator, companyKey, AccessLevel.GROUP_WRITER_INVITOR);
        groupModRole.attach(group, lockSet, true);

        Role groupMemberRole = new Role(group, "Member", memberKeyGenerator, companyKey,
                allMembersAreWriters ? AccessLevel.GROUP_WRITER : AccessLevel.GROUP_POSTER);
        groupMemberRole.attach(group, lockSet, true);

        // The admin role keeps all three keys, its own included, so keyFor can later open any of
        // these roles from it.
        groupAdminRole.putKey(groupAdminRole.getOwner(), groupAdminRole.getKey());
        groupAdminRole.putKey(groupModRole.getOwner(), groupModRole.getKey());
        groupAdminRole.putKey(groupMemberRole.getOwner(), groupMemberRole.getKey());

        this.roles.put(groupAdminRole.getOwner(), groupAdminRole);
        this.roles.put(groupMemberRole.getOwner(), groupMemberRole);
        this.roles.put(groupModRole.getOwner(), groupModRole);

        // The member role is the default, so its key is the invite key of every role. No fixed
        // key, group secret or company link exists yet; updateLink adds the link.
        defaultRoleId = groupMemberRole.getOwner();
        adminRoleId = groupAdminRole.getOwner();

        for (Role role : roles.values())
            role.updateInviteKey(groupMemberRole.getKey());
    }

    public final boolean isLinkOutdated(PublicKey targetPublicKey) {
        return (companyLink == null || !companyLink.getPublicKey().equals(targetPublicKey));
    }

    public final boolean updateLink(PublicKey targetPublicKey) {
        // The link is rebuilt only when outdated, encrypting the admin role's current key under
        // the target public key. The return value tells whether the link changed.
        SymmetricKey key2 = roles.get(adminRoleId).getKey();
        assert key2 != null : "groupAdminRoleCryptoKey == null";

        if (isLinkOutdated(targetPublicKey)) {
            companyLink = new EncryptedPayload(targetPublicKey, key2);
            return true;
        }
        return false;
    }

    public final Role unlockAdminRole(CompanyPowerKeys companyKeys) throws CorruptAdminLinkException, ConnectionError {
        assert companyKeys != null && companyKeys.hasKey() : "company admin role not unlocked";

        Role adminRole = roles.get(adminRoleId);
        assert adminRole != null : "could not find group admin role";

        // An admin role that already has its key is returned as is, and the company link is not
        // touched.
        if (!adminRole.hasKey()) {
            if (companyLink == null)
                throw new ConnectionError("company to group admin link missing", adminRole);

            PublicKey publicKey = companyLink.getPublicKey();
            // The version byte of the link's public key selects the matching company private key.
            // A missing link or version is a ConnectionError; a key that fails to decrypt or
            // verify is a CorruptAdminLinkException.
            byte version = publicKey.getVersion();
            PrivateKey privateKey = companyKeys.findKeyById(version);
            if (privateKey == null)
                throw new ConnectionError("company admin role does not contain company admin role private key with version " + version, adminRole);

            assert privateKey.getVersion() == publicKey.getVersion();

            try {
                SymmetricKey decrypted = companyLink.decrypt(privateKey);
                adminRole.decryptWithKey(decrypted);
            } catch (CryptoException e) {
                throw new app.group.CorruptAdminLinkException(companyLink,companyKeys);
            } catch (DigestException e) {
                throw new app.group.CorruptAdminLinkException(companyLink,companyKeys);
            }
        }

        return adminRole;
    }

    /**
     * Consistency check across all roles. The key assertions run only with assertions enabled,
     * while the key check and verifyLinks always run. ConnectionError and CryptoException are
     * wrapped as WrappedCacheException.
     */
    public final void writeRoleKeys(MetaProvider metaProvider, KeysetName keysetName, Role adminRole, SymmetricKey aliasCryptoKey) throws WrappedCacheException {
        try {
            SymmetricKey inviteKey = adminRole.getInviteKey();
            for (Role role : roles.values()) {
                // Each role, the admin role included, is opened with the key the admin role holds
                // for it before the checks run.
                role.decryptWithKey(adminRole.keyFor(role.getOwner()));

                if (role.getInviteKey() != null) {
                    assert role.getInviteKey().equals(inviteKey);
                }

                // The default role's key must equal the admin's invite key, and also the fixed key
                // and the unwrapped group secret when those exist.
                if (role.getOwner().equals(defaultRoleId)) {
                    assert role.getKey().equals(inviteKey);

                    if (fixedKey != null) {
                        assert fixedKey.equals(role.getKey());
                    }

                    if (groupSecret != null) {
                        assert groupSecret.unwrap(keysetName.getKey()).equals(role.getKey());
                    }
                }

                role.getStore().verifyLinks(metaProvider, adminRole.getParentKey(), aliasCryptoKey);
            }
        } catch (ConnectionError connectionError) {
            throw new WrappedCacheException(connectionError);
        } catch (CryptoException cryptoError) {
            throw new WrappedCacheException(cryptoError);
        }
    }

    public final boolean isMemberAllowed() {
        Role defaultRole = roles.get(defaultRoleId);
        return defaultRole.getStore().isTracking();
    }

    /**
     * Rotates the admin role's group key and resets each role to the key the admin holds for it. Each
     * role is then given the rotated key, which is returned.
     */
    @SneakyThrows(ConnectionError.class)
    public final SymmetricKey propagateKey(Role adminRole) {
        // Every role receives the same rotated key object. A ConnectionError from decryptWithKey
        // escapes unchecked through SneakyThrows.
        SymmetricKey newKey = adminRole.getGroupKey().rotate();
        for (Role role : roles.values()) {
            role.decryptWithKey(adminRole.keyFor(role.getOwner()));
            role.setGroupKey(newKey);
        }
        return newKey;
    }

    public final void updateRoleKeys(SymmetricKey oldKey, SymmetricKey newKey) throws CryptoException {
        for (Role role : roles.values()) {
            // Each role's store transform is moved from oldKey to newKey in turn. A
            // CryptoException stops the loop, and the roles already handled stay moved.
            BTreeHeader meta = role.getStore();

            meta.updateTransform(oldKey, newKey);
        }
    }

    public final boolean changeDefaultRole(Role adminRole, KeysetName keysetName, ElementKey defaultRoleId) {
        // Choosing the current default role does nothing and returns false. Any other id is
        // applied and returns true, and a ConnectionError is rethrown unchecked.
        if (this.defaultRoleId.equals(defaultRoleId))
            return false;

        try {
            applyDefaultRole(adminRole, keysetName, defaultRoleId);
        } catch (ConnectionError connectionError) {
            throw new BaseRuntimeException(connectionError);
        }

        return true;
    }

    private void applyDefaultRole(Role adminRole, KeysetName keysetName, ElementKey defaultRoleId) throws ConnectionError {
        // The id is set first, so getRole below fetches the new default role, which is then opened
        // with the admin's key for it.
        this.defaultRoleId = defaultRoleId;

        SymmetricKey defaultRoleKey = adminRole.keyFor(defaultRoleId);

        Role defaultRole = getRole(this.defaultRoleId);
        defaultRole.decryptWithKey(defaultRoleKey);

        // Every role gets the new default role's key as its invite key; a role that is still
        // locked is opened from the admin role first.
        for (Role role : roles.values()) {
            if (!role.hasKey()) {
                role.decryptWithKey(adminRole.keyFor(role.getOwner()));
            }

            role.updateInviteKey(defaultRoleKey);
        }

        // fixedKey and groupSecret are replaced only when present, so getDefaultRole keeps opening
        // the new default role the same way it opened the old one.
        if (fixedKey != null)
            fixedKey = defaultRoleKey;

        if (groupSecret != null)
            groupSecret = new WrappedKey(keysetName.getKey(), defaultRoleKey);
    }

    public final ElementKey getAdminRoleId() {
        return adminRoleId;
    }

    public final ElementKey getDefaultRoleId() {
        return defaultRoleId;
    }

    @SneakyThrows(ConnectionError.class)
    public final Role getDefaultRole(KeysetName keysetName) throws CryptoException {
        // A locked default role is opened with fixedKey first, or else with the group secret
        // unwrapped by the keyset key. With neither, or with no keyset name, it is returned still
        // locked.
        Role role = getRole(defaultRoleId);
        if (!role.hasKey()) {
           if (fixedKey != null)
                role.decryptWithKey(fixedKey);
            else if (groupSecret != null && keysetName != null)
                role.decryptWithKey(groupSecret.unwrap(keysetName.getKey()));
        }
        return role;
    }

    @SneakyThrows(ConnectionError.class)
    public final void updateFromRole(Role adminRole) throws MessageException {
        // Opens every role from the admin role; the assertion checks, when enabled, that the given
        // role is a group admin.
        assert adminRole.isGroupAdmin();

        for (Role role : roles.values()) {
            role.decryptWithKey(adminRole.keyFor(role.getOwner()));
            assert role.hasKey();
        }
    }

    public final boolean applyFixedKey(Role defaultRole) {
        try {
            // Only the default role is opened with the fixed key. True means it was opened; false
            // means there is no fixed key or the role is not the default.
            if (fixedKey != null && defaultRole.getOwner().equals(defaultRoleId)) {
                defaultRole.decryptWithKey(fixedKey);
                return true;
            }
        } catch (ConnectionError e) {
            throw new BaseRuntimeException(e);
        }
        return false;
    }

    public final Role getRole(ElementKey owner) {
        // Returns null for an owner not in this group; resolveRole fails instead.
        return roles.get(owner);
    }

    /**
     * The role that the reference names; a reference to a role this group does not hold fails.
     */
    public final Role resolveRole(RoleReference reference) throws RoleResolveException {
        final Role role = roles.get(reference.getTarget());
        if (role == null)
            throw new RoleResolveException("no role " + reference.getTarget() + " among " + roles.keySet());
        return role;
    }

    public final Collection<ElementKey> collectMemberIds(SymmetricKey transform, MetaProvider metaProvider) {
        Collection<ElementKey> collection = new ArrayList<ElementKey>();
        // A role whose store has no last page adds nothing. Otherwise the store's key is derived
        // from transform, and the last entry page, loaded under the role's parent key, yields the
        // member keys.
        for (Role role : roles.values()) {
            try {
                BTreeHeader header = role.getStore();
                if (header.getLastPage() != null) {
                    SymmetricKey cryptoKey = header.applyTransform(transform);

                    EntryPage entryPage = (EntryPage) metaProvider.getMeta(new KeyPair(role.getParentKey(), header.getLastPage()));
                    Collection<ElementKey> roleMembers = entryPage.collectValues(cryptoKey, 50);
                    // Members are appended without removing duplicates, so a member found in
                    // several roles appears several times.
                    collection.addAll(roleMembers);
                }
            } catch (CryptoException e) {
                // A CryptoException aborts the whole collection as a runtime exception.
                throw new BaseRuntimeException(e);
            } catch (ElementException ignore) {
                // roles whose entries cannot be loaded are skipped
            }
        }
        return collection;
    }

    public final Collection<Role> getRoles() {
        // Returns a live view of the map's values, so later changes to roles show through.
        return roles.values();
    }

    public final boolean hasGroupSecret() {
        return groupSecret != null;
    }

    /**
     * Valid when the stored group secret opens, under the keyset's key, to the default role's
     * current key; a missing or undecryptable secret is stale.
     */
    public final boolean isGroupSecretValid(KeysetName keysetName) {
        if (groupSecret == null)
            return false;
        try {
            return groupSecret.unwrap(keysetName.getKey()).equals(roles.get(defaultRoleId).getKey());
        } catch (CryptoException e) {
            return false;
        }
    }

    public final boolean rotateGroupSecret(Role adminRole, KeysetName keysetName) {
        boolean updated;
        if (keysetName == null) {
            // Without a keyset the secret is cleared, and a change is reported only if a secret
            // existed.
            updated = groupSecret != null;
            groupSecret = null;
        } else try {
            // With a keyset, the default role is opened with the admin's key for it, and that key
            // is wrapped under the keyset key. The result is true when the new wrapping differs
            // from the old one, including when there was none.
            SymmetricKey defaultRoleKey = adminRole.keyFor(defaultRoleId);

            Role defaultRole = getRole(defaultRoleId);
            // Pins the default role's key, as held by the admin role, as its fixed key.
            defaultRole.setGroupKey(defaultRoleKey);
            defaultRole.decryptWithKey(defaultRoleKey);

            WrappedKey oldKey = groupSecret;
            groupSecret = new WrappedKey(keysetName.getKey(), defaultRoleKey);

            updated = !groupSecret.equals(oldKey);
        } catch (ConnectionError connectionError) {
            throw new BaseRuntimeException(connectionError);
        }
        return updated;
    }

    public final void setFixedKey(Role role, boolean fixKey) {
        if (fixKey) try {
            // The key comes from the given role's keyFor the default role; it becomes the default
            // role's group key, opens that role and is stored as fixedKey. Passing false only
            // clears fixedKey.
            SymmetricKey defaultRoleKey = role.keyFor(defaultRoleId);

            Role defaultRole = getRole(defaultRoleId);
            defaultRole.setGroupKey(defaultRoleKey);
            defaultRole.decryptWithKey(defaultRoleKey);

            fixedKey = defaultRoleKey;
        } catch (ConnectionError connectionError) {
            throw new BaseRuntimeException(connectionError);
        } else
            fixedKey = null;
    }

    @SneakyThrows(ConnectionError.class)
    public final Role refreshRole(KeysetName keysetName, ElementKey roleId) {
        Role role = roles.get(roleId);
        Role adminRole = roles.get(adminRoleId);

        if (!role.hasKey())
            role.decryptWithKey(adminRole.keyFor(role.getOwner()));

        // After reduceKey, the role's resulting key is stored back in the admin role before
        // applyDefaultRole or the company link reads it, so both see the refreshed key.
        role.reduceKey();

        adminRole.putKey(role.getOwner(), role.getKey());

        if (roleId.equals(defaultRoleId))
            applyDefaultRole(adminRole, keysetName, role.getOwner());

        // When the refreshed role is the admin role, the company link is rewritten to carry the
        // admin's new key, so unlockAdminRole can still open it.
        if (companyLink != null && roleId.equals(adminRoleId))
            companyLink = companyLink.withContent(adminRole.getKey());

        return role;
    }

    public final GroupRoles copy() {
        try {
            // super.clone copies fields by reference, so only roles gets a new map of copied
            // roles; keys, ids and the company link stay shared with the original.
            GroupRoles out = (GroupRoles)super.clone();
            out.roles = new HashMap<ElementKey, Role>();
            for (Role role : roles.values())
                out.roles.put(role.getOwner(), role.copyRole());
            return out;
        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException(e);
        }
    }

    @Override
    public final short getTypeId() {
        return 311;
    }

    /**
     * Owner key to role; the keys stored in the admin role open every entry here.
     */
    private HashMap<ElementKey, Role> roles;
    /**
     * Default role key wrapped under a keyset key; null when no keyset is in use.
     */
    private WrappedKey groupSecret;
    /**
     * Default role key kept unwrapped; null unless a fixed key was set.
     */
    private SymmetricKey fixedKey;
    private ElementKey defaultRoleId;
    private ElementKey adminRoleId;
    /**
     * Admin role key encrypted under a company public key; null until updateLink runs.
     */
    private EncryptedPayload companyLink;


    /**
     * Used for deserialization; every field stays null until readFields fills it.
     */
    public GroupRoles(){
    }


    /**
     * Reads a field count, then for each field a kind and an int key. Unknown keys go to
     * addExtraField. The keys must match those written by writeFields.
     */
    @Override
    public final int readFields(ByteBuffer buffer){
        int length = super.readFields(buffer);
        // A field missing from the buffer leaves its member null, matching writeFields, which
        // omits null members.
        byte fieldsCount = buffer.get();
        for (int i = 0; i < fieldsCount; ++i) {
            int kind = Serializer.readFieldKind(buffer);
            int key = buffer.getInt();
            int mark = buffer.position();
            switch (key) {
                case 21805157:
                    this.adminRoleId = ElementKey.read(buffer);
                    break;
                case -840548830:
                    this.companyLink = EncryptedPayload.decode(buffer);
                    break;
                case 108695229:
                    int size13 = Serializer.readSize(buffer);
                    this.roles = new HashMap<>(size13);
                    for (int i13 = 0; i13 < size13; ++i13) {
                        ElementKey ek13 = ElementKey.read(buffer);
                        // Each role is read as a full nested message and cast to Role.
                        Role role = (Role) BaseMessage.deserialize(buffer);
                        this.roles.put(ek13, role);
                    }
                    break;
                case 357088133:
                    this.fixedKey = SymmetricKey.deserialize(buffer);
                    break;
                case -528777058:
                    this.groupSecret = WrappedKey.deserialize(buffer);
                    break;
                case -437009833:
                    this.defaultRoleId = ElementKey.read(buffer);
                    break;
                default:
                    this.addExtraField(buffer, kind, key, length);
            }
            this.readExtraField(buffer, mark, kind, key);
        }
        return length + 1;
    }


    @Override
    public final int writeFields(ByteBuffer buffer){
        int length = super.writeFields(buffer);
        byte fieldCount = 0;
        // Only non-null members are written and counted: with no fixed key and no group secret,
        // four fields are written, and writeFieldGroup fills the placeholder with 4.
        int fieldsLimit = this.writeLengthPlaceholder(buffer);
        if (null != this.adminRoleId) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, 21805157);
            this.adminRoleId.write(buffer);
            this.patchLength(buffer, limit);
        }
        if (null != this.companyLink) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, -840548830);
            this.companyLink.writeTo(buffer);
            this.patchLength(buffer, limit);
        }
        if (null != this.defaultRoleId) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, -437009833);
            this.defaultRoleId.write(buffer);
            this.patchLength(buffer, limit);
        }
        if (null != this.fixedKey) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, 357088133);
            this.fixedKey.writeTo(buffer);
            this.patchLength(buffer, limit);
        }
        if (null != this.groupSecret) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, -528777058);
            this.groupSecret.serialize(buffer);
            this.patchLength(buffer, limit);
        }
        if (null != this.roles) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, 108695229);
            int size17 = this.roles.size();
            Serializer.writeSize(size17, buffer);
            // Each role is written as its owner key followed by the serialized role; the countdown
            // assertion checks that the size written matches the entries.
            for (Map.Entry<ElementKey, Role> entry : this.roles.entrySet()) {
                ElementKey ek17 = entry.getKey();
                Role role = entry.getValue();
                ek17.write(buffer);
                role.toBytes(buffer);
                --size17;
            }
            assert size17 == 0;
            this.patchLength(buffer, limit);
        }
        this.writeFieldGroup(buffer, fieldCount, fieldsLimit, length);
        return length + 1;
    }

}
