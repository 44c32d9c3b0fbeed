/*
 * Holds a folder's key chain. A power key wraps the files, meta, recovery and optional inner keys,
 * the meta key wraps the folder key, and the parent's own key or a password key can each wrap the
 * power key. The plain keys are transient and are not written by writeFields. The unlock methods
 * here all end in unlockWithPowerKey, which restores them. verifyKeys and verifyParent recheck the
 * wraps against the unlocked keys, while rekey and rekeyMeta rotate keys and rebuild the wraps
 * that depend on them; LinkedMelveNex overrides the signing and secret methods, which only throw
 * here.
 */
package app.melvenex;

import errors.ConnectionError;
import errors.WrappedCacheException;

import app.access.FileName;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.protocol.CryptoException;
import app.queue.MetaExecutor;
import app.security.EncryptedKeyset;
import app.security.KeysetName;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import com.lanladex.common.security.provider.CryptoUtils;
import protocol.SilentRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Keys of a folder: a power key that wraps the meta and files keys, with optional
 * password, inner and recovery keys.
 */
public class MelveNex extends MetaBase {
    private static final Logger log = LoggerFactory.getLogger(MelveNex.class);

    /**
     * Incremented once per rekey; rekeyMeta on its own does not change it.
     */
    private int generation = 0;
    /**
     * rekeyMeta adds one, and rekey subtracts one after its own rekeyMeta call, so only meta-only
     * rotations change it. For example, two rekeyMeta calls and then one rekey leave it at 2.
     */
    private int level = 0;
    /**
     * These three keys are null after deserialization until an unlock sets them.
     */
    transient SymmetricKey metaKey;
    transient SymmetricKey powerKey;
    private transient SymmetricKey filesKey;

    /**
     * Each wrap is built as new WrappedKey(wrapping key, wrapped key), and unwrapping it with the
     * first key returns the second; for example, filesKeyWrap.unwrap(powerKey) yields filesKey.
     */
    private WrappedKey filesKeyWrap;
    private WrappedKey metaKeyWrap;
    protected WrappedKey folderKeyWrap;
    /**
     * This power key wrapped under the parent's own key (parent.getOwnKey()). When it is null,
     * unlockWithParentKey refuses and the parent checks are skipped.
     */
    protected WrappedKey parentKeyWrap;
    /**
     * Set by the constructor when email is true, kept equal to the folder key by resolveChild, and
     * checked against it in verifyParent.
     */
    private SymmetricKey publicFolderKey;
    private WrappedKey recoveryKeyWrap;

    /**
     * The power key wrapped under the password keyset's key; hasPassword reports only whether this
     * is present.
     */
    private WrappedKey passwordLink;
    /**
     * The password keyset encrypted under the power key, so getPassword can recover it once the
     * folder is unlocked.
     */
    private EncryptedKeyset passwordKeyInfo;
    private WrappedKey innerKeyLink;
    private transient SymmetricKey recoveryKey;
    private transient SymmetricKey innerKey;
    /**
     * False on creation and after regenerateFilesKey, true after rekey; it is serialized with the
     * other fields.
     */
    private boolean modified;

    public MelveNex() {
    }

    /**
     * Creates new power, meta, files and recovery keys.
     *
     * @param key the folder key, wrapped by the new meta key
     */
    public MelveNex(SymmetricKey key) {
        this();
        metaKey = SymmetricKey.createDefault();
        powerKey = SymmetricKey.createDefault();
        filesKey = SymmetricKey.createDefault();
        modified = false;
        // Each new key is wrapped as soon as it is created, so the new keyset is unlocked and
        // consistent without any unlock call.
        filesKeyWrap = new WrappedKey(powerKey, filesKey);
        metaKeyWrap = new WrappedKey(powerKey, metaKey);
        folderKeyWrap = new WrappedKey(metaKey, key);

        recoveryKey = SymmetricKey.createDefault();
        recoveryKeyWrap = new WrappedKey(powerKey, recoveryKey);
    }

    public MelveNex(SymmetricKey key, boolean email, SymmetricKey parentKey) {
        this(key);
        if (email)
            publicFolderKey = key;
        assert parentKey != null;
        parentKeyWrap = new WrappedKey(parentKey, powerKey);
    }

    public final void setInnerKey(SymmetricKey innerKey) {
        // Clearing is allowed only when no inner key link exists; setting wraps the key under the
        // current power key.
        if (innerKey == null) {
            assert innerKeyLink == null;
            this.innerKey = null;
            innerKeyLink = null;
        } else {
            this.innerKey = innerKey;
            innerKeyLink = new WrappedKey(powerKey, innerKey);
        }
    }

    public final SymmetricKey getInnerKey() {
        return innerKey;
    }

    protected void verifyKeys(SymmetricKey folderKey, MetaBase parentVal) throws WrappedCacheException {
        // Each checkKeys call takes the wrapping key first and the wrapped key second, as the
        // constructor does, and the optional wraps are checked only when present. parentVal must
        // be non-null whenever a parent wrap exists.
        try {
            if (recoveryKeyWrap != null)
                recoveryKeyWrap.checkKeys(powerKey, recoveryKey);

            folderKeyWrap.checkKeys(metaKey, folderKey);

            if (parentKeyWrap != null)
                parentKeyWrap.checkKeys(parentVal.getOwnKey(), powerKey);

            filesKeyWrap.checkKeys(powerKey, filesKey);
            metaKeyWrap.checkKeys(powerKey, metaKey);
        } catch (CryptoException e) {
            throw new WrappedCacheException(e);
        }
        // The password check runs after the wrap checks and fails with a plain message rather than
        // a wrapped CryptoException.
        if (hasPassword()) {
            if (!matchesPowerKey(getPassword().getKey()))
                throw new WrappedCacheException("Passwordkey did not match: " + getPassword());
        }
    }

    public boolean hasPassword() {
        return passwordLink != null;
    }

    /**
     * @param k password key
     * @return whether the stored password changed
     */
    public final boolean setPassword(KeysetName k) {
        // Clearing returns whether a password was set. Setting rewraps the power key under k's key
        // and returns true unless the new wrap equals the old one, so the first password set
        // returns true.
        boolean res;
        if (k == null) {
            res = hasPassword();
            passwordLink = null;
            passwordKeyInfo = null;
        } else {
            WrappedKey oldLink = passwordLink;
            passwordKeyInfo = new EncryptedKeyset(powerKey, k);
            passwordLink = new WrappedKey(k.getKey(), powerKey);
            res = !passwordLink.equals(oldLink);
        }
        return res;
    }

    public final KeysetName getPassword() {
        // Returns null when no password is set or the keyset is locked, because the keyset info
        // can only be decrypted with the power key.
        if (!hasPassword() || powerKey == null)
            return null;
        return passwordKeyInfo.decryptKeyset(powerKey);
    }

    public final boolean matchesPowerKey(SymmetricKey passKey) {
        try {
            // False when no password is set, when the key fails to unwrap, and when it unwraps to
            // a different power key.
            return passwordLink != null && passwordLink.unwrap(passKey).equals(powerKey);
        } catch (CryptoException e) {
            return false;
        }
    }

    @Override
    public void verifyParent(SymmetricKey folderKey, MetaBase parent) throws WrappedCacheException {
        try {
            verifyKeys(folderKey, parent);
            SymmetricKey p = parent.getOwnKey();

            // Without a parent key or a parent wrap, the own power key stands in, so the PowerKey
            // check passes and the rest is checked against that key.
            SymmetricKey myPower2 = p == null || parentKeyWrap == null ? powerKey : parentKeyWrap.unwrap(p);
            checkKeyEquals(myPower2, powerKey, "PowerKey");
            // Each later key is unwrapped from the derived power key rather than read from its
            // field, so a wrap that holds a different key is caught even when the field itself is
            // right.
            SymmetricKey filesKey2 = filesKeyWrap.unwrap(myPower2);

            checkKeyEquals(filesKey2, filesKey, "filesKey");

            SymmetricKey metaKey2 = metaKeyWrap.unwrap(myPower2);
            checkKeyEquals(metaKey2, metaKey, "metaKey");


            SymmetricKey folderKey2 = folderKeyWrap.unwrap(metaKey2);
            checkKeyEquals(folderKey, folderKey2, "folderKey");

            if (hasPassword()) {
                // Recovers the password keyset through the power key and checks that its key
                // unwraps back to the same power key.
                KeysetName passKeyset = passwordKeyInfo.decryptKeyset(myPower2);
                SymmetricKey powerKey2 = passwordLink.unwrap(passKeyset.getKey());
                checkKeyEquals(powerKey2, powerKey, "Password");
            }
            if (publicFolderKey != null) {
                checkKeyEquals(publicFolderKey, folderKey2, "publicfolderKey");
            }
        } catch (CryptoException e1) {
            throw new WrappedCacheException(e1);
        }
    }

    protected static void checkKeyEquals(SymmetricKey key1, SymmetricKey key2, String message)
            throws WrappedCacheException {
        // key1 is the receiver of equals, so it must be non-null; the first mismatch throws with
        // the given label.
        if (!key1.equals(key2)) {
            throw new WrappedCacheException("Problem with " + message + " detected");
        }
    }

    @Override
    public final synchronized void loadFrom(Element element, MetaBase parent) throws ConnectionError, SerializationException {
        // A locked parent has no own key, so this folder cannot be unlocked.
        SymmetricKey p = parent.getOwnKey();
        if (p == null)
            throw new ConnectionError(element);
        unlockWithParentKey(element, p);
    }

    public final synchronized void unlockWithPassword(Element pw, SymmetricKey passwordKey) throws ConnectionError, SerializationException {
        // A CryptoException can come only from the password unwrap, because unlockWithPowerKey
        // turns its own into ConnectionError. Errors from that later stage are marked committed
        // and rethrown, while a wrong password gives a fresh ConnectionError. A password must be
        // set.
        try {
            SymmetricKey powerKey2 = passwordLink.unwrap(passwordKey);
            unlockWithPowerKey(pw, powerKey2);
        } catch (ConnectionError e) {
            e.committed = true;
            throw e;
        } catch (CryptoException e) {
            throw new ConnectionError(pw, e);
        }
    }

    public synchronized void unlockWithParentKey(Element element, SymmetricKey parentKey) throws ConnectionError, SerializationException {
        try {
            if (parentKeyWrap == null) {
                // Logs with a new Exception so that the caller's stack is recorded before
                // refusing.
                log.warn("initWithParentPowerKey called in invalid situation " + element + ", " + hasParent(), new Exception());
                throw new ConnectionError(element);
            }
            SymmetricKey powerKey2 = parentKeyWrap.unwrap(parentKey);
            unlockWithPowerKey(element, powerKey2);
        } catch (CryptoException e) {
            throw new ConnectionError(element, e);
        }
    }

    public void setSigningKey(PublicKey publicKey) {
        throw new SilentRuntimeException();
    }

    /**
     * Unlocks the folder with its power key.
     * Does not verify keys.
     */
    public synchronized void unlockWithPowerKey(Element element, SymmetricKey powerKey2) throws ConnectionError, SerializationException {
        try {
            // Both keys are unwrapped into locals, and setMetaKey checks the meta key before any
            // field changes, so a wrong power key leaves the previous keys in place.
            SymmetricKey metaKey2 = metaKeyWrap.unwrap(powerKey2);
            SymmetricKey filesKey2 = filesKeyWrap.unwrap(powerKey2);

            setMetaKey(element, metaKey2);
            filesKey = filesKey2;
            metaKey = metaKey2;
            powerKey = powerKey2;
            if (innerKeyLink != null)
                innerKey = innerKeyLink.unwrap(powerKey);
            if (recoveryKeyWrap != null) {
                recoveryKey = recoveryKeyWrap.unwrap(powerKey);
            }
        } catch (CryptoException e) {
            throw new ConnectionError(element, e);
        }
    }

    public final void ensureRecoveryKey() {
        // Must run on the meta executor thread. A recovery key is created only when none is
        // wrapped yet, and it is wrapped under the current power key.
        assert MetaExecutor.isExecutorThread();
        if (recoveryKeyWrap == null) {
            recoveryKey = SymmetricKey.createDefault();
            recoveryKeyWrap = new WrappedKey(powerKey, recoveryKey);
        }
    }

    public void unlockWithSecret(Element element, PrivateKey secret) throws SerializationException {
        throw new SilentRuntimeException();
    }

    public final SymmetricKey getPublicFolderKey() {
        return publicFolderKey;
    }

    public final synchronized void setMetaKey(Element element, SymmetricKey metaKey)
            throws ConnectionError, SerializationException {
        try {
            // The meta key is accepted only if it unwraps the folder key and element.getKeyPath
            // accepts that key; both failure types become ConnectionError and leave the field
            // unchanged.
            SymmetricKey folderKey2 = folderKeyWrap.unwrap(metaKey);
            element.getKeyPath(folderKey2);
            this.metaKey = metaKey;
        } catch (CryptoException e) {
            throw new ConnectionError(element, e);
        } catch (MessageException e) {
            throw new ConnectionError(element, e);
        }
    }

    public final boolean isModified() {
        return modified;
    }

    public final void regenerateFilesKey() {
        // Only the files key rotates; it is rewrapped under the unchanged power key and modified
        // returns to false.
        filesKey = filesKey.rotate();
        filesKeyWrap = new WrappedKey(powerKey, filesKey);
        modified = false;
    }

    /**
     * Rotates the power key and the meta key and rewraps the keys that depend on them.
     *
     * @param newChildKey key to be wrapped by the new meta key
     */
    public void rekey(SymmetricKey newChildKey, MetaBase parent) {

        modified = true;
        // The password keyset is read before the power key rotates, because getPassword decrypts
        // it with the current power key; setPassword then rebuilds both password fields under the
        // new key.
        KeysetName password = getPassword();
        powerKey = powerKey.rotate();
        generation++;
        // The parent wrap is rebuilt only when this keyset has one and a parent is given; that
        // parent must be unlocked.
        if (parentKeyWrap != null && parent != null) {
            SymmetricKey p = parent.getOwnKey();
            assert p != null;
            parentKeyWrap = new WrappedKey(p, powerKey);
        }
        filesKeyWrap = new WrappedKey(powerKey, filesKey);
        setPassword(password);

        // Rewraps the inner key under the new power key; rekeyMeta then rotates the meta key and
        // wraps it under the new power key as well.
        setInnerKey(innerKey);
        rekeyMeta(newChildKey, parent);
        level--;
        if (recoveryKey != null) {
            // A keyset that held a recovery key keeps the same key, now wrapped under the new
            // power key.
            recoveryKeyWrap = new WrappedKey(powerKey, recoveryKey);
        } else {
            recoveryKeyWrap = null;
        }
    }

    public void rekeyMeta(SymmetricKey newChildKey, MetaBase parent) {
        // Only the meta key rotates here; the current power key wraps it, and the folder wrap is
        // rebuilt around newChildKey.
        metaKey = metaKey.rotate();
        level++;
        metaKeyWrap = new WrappedKey(powerKey, metaKey);

        folderKeyWrap = new WrappedKey(metaKey, newChildKey);
    }

    @Override
    public void setParent(SymmetricKey parent, MetaBase pkeys) {
        if (parentKeyWrap != null) {
            // Rewraps only when a parent wrap already exists, using the new parent's own key.
            parentKeyWrap = new WrappedKey(pkeys.getOwnKey(), powerKey);
        }
    }

    @Override
    public final SymmetricKey resolveChild(MelveNex child, SymmetricKey key) {
        // Returns a rotated key and wraps it as this folder's key. An email folder's public key
        // follows it, so verifyParent still finds them equal.
        SymmetricKey newKey = key.rotate();
        folderKeyWrap = new WrappedKey(metaKey, newKey);
        if (publicFolderKey != null) {
            publicFolderKey = newKey;
        }
        return newKey;
    }

    @Override
    public final void setKeys(SymmetricKey parentVal, SymmetricKey folderkey) {
    }

    public boolean hasSigningKey() {
        return false;
    }

    public final boolean hasAnyAccess() {
        // True when either a signing payload, as in LinkedMelveNex, or a password can reach the
        // power key.
        return hasSigningKey() || hasPassword();
    }

    public void clearSigningKey() {
        throw new SilentRuntimeException();
    }

    public boolean hasParent() {
        return false;
    }

    public EncryptedPayload getSigningKey() {
        throw new SilentRuntimeException();
    }

    /** Whether the folder key is stored here (wrapped under the meta key). */
    public final boolean hasKeyId() {
        return folderKeyWrap != null;
    }

    public final SymmetricKey getOwnKey() {
        // Child keysets unwrap their own power key with this value through their parent wraps.
        return powerKey;
    }

    public final SymmetricKey getParentKey() {
        // Returns the meta key despite the name; LinkedMelveNex wraps this value in its parent
        // link.
        return metaKey;
    }

    public final SymmetricKey getFilesKey() {
        return filesKey;
    }

    public short getTypeId() {
        return 52;
    }

    public final SymmetricKey getRecoveryKey() {
        return recoveryKey;
    }

    public final byte[] getRecoveryKeyBytes() {
        return recoveryKey == null ? null : recoveryKey.getKeyBytes();
    }


    public static long hashToLong(FileName f, byte[] classId) {
        long shortname;
        try {
            // Hashes the class id bytes followed by the UTF-8 name bytes, then reads the first
            // eight digest bytes as a big-endian long. For a two-byte class id and the name "ab",
            // the digest input is four bytes, with the id first. The digest must be at least eight
            // bytes long.
            byte[] bs = f.getName().getBytes("UTF-8");
            byte[] concat = new byte[classId.length + bs.length];

            System.arraycopy(classId, 0, concat, 0, classId.length);
            System.arraycopy(bs, 0, concat, classId.length, bs.length);

            com.lanladex.common.security.provider.Digest digest = CryptoUtils.createDigest();
            digest.update(ByteBuffer.wrap(concat));
            byte[] result = new byte[digest.getDigestSize()];
            digest.doFinal(ByteBuffer.wrap(result));
            shortname = new DataInputStream(new ByteArrayInputStream(result)).readLong();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return shortname;
    }

    @Override
    public int readFields(ByteBuffer buffer) {
        // Fields may arrive in any order because each is matched by its tag, and any field missing
        // from the input keeps its current value; a fresh instance has generation and level 0.
        int version = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int tag = buffer.getInt();
            int start = buffer.position();
            switch (tag) {
                case -1869423178:
                    generation = Serializer.readInt(buffer);
                    break;
                case -1703917251:
                    innerKeyLink = WrappedKey.deserialize(buffer);
                    break;
                case -913540189:
                    publicFolderKey = SymmetricKey.deserialize(buffer);
                    break;
                case -800289885:
                    passwordLink = WrappedKey.deserialize(buffer);
                    break;
                case -765072025:
                    folderKeyWrap = WrappedKey.deserialize(buffer);
                    break;
                case -478924206:
                    filesKeyWrap = WrappedKey.deserialize(buffer);
                    break;
                case 50314106:
                    parentKeyWrap = WrappedKey.deserialize(buffer);
                    break;
                case 477884490:
                    modified = Serializer.readBoolean(buffer);
                    break;
                case 547898096:
                    metaKeyWrap = WrappedKey.deserialize(buffer);
                    break;
                case 1472702597:
                    passwordKeyInfo = EncryptedKeyset.deserialize(buffer);
                    break;
                case 1640138510:
                    level = Serializer.readInt(buffer);
                    break;
                case 1669363719:
                    recoveryKeyWrap = WrappedKey.deserialize(buffer);
                    break;
                default:
                    skipField(buffer, length, tag, version);
                    break;
            }
            finishField(buffer, start, length, tag);
        }
        return version + 1;
    }

    @Override
    public int writeFields(ByteBuffer buffer) {
        int version = super.writeFields(buffer);
        int countPosition = reserveFieldCount(buffer);
        // modified, level and generation are always written and the other nine only when set, so
        // the count runs from 3 to 12. It starts at 1 for modified and becomes 2 when the folder
        // wrap is present.
        byte fieldCount = 1;
        int start = beginField(buffer, 477884490);
        Serializer.writeBoolean(modified, buffer);
        endField(buffer, start);
        if (folderKeyWrap != null) {
            fieldCount = 2;
            start = beginField(buffer, -765072025);
            folderKeyWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (parentKeyWrap != null) {
            fieldCount++;
            start = beginField(buffer, 50314106);
            parentKeyWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (passwordLink != null) {
            fieldCount++;
            start = beginField(buffer, -800289885);
            passwordLink.serialize(buffer);
            endField(buffer, start);
        }
        if (recoveryKeyWrap != null) {
            fieldCount++;
            start = beginField(buffer, 1669363719);
            recoveryKeyWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (filesKeyWrap != null) {
            fieldCount++;
            start = beginField(buffer, -478924206);
            filesKeyWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (innerKeyLink != null) {
            fieldCount++;
            start = beginField(buffer, -1703917251);
            innerKeyLink.serialize(buffer);
            endField(buffer, start);
        }
        if (metaKeyWrap != null) {
            fieldCount++;
            start = beginField(buffer, 547898096);
            metaKeyWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (passwordKeyInfo != null) {
            fieldCount++;
            start = beginField(buffer, 1472702597);
            passwordKeyInfo.serialize(buffer);
            endField(buffer, start);
        }
        if (publicFolderKey != null) {
            fieldCount++;
            start = beginField(buffer, -913540189);
            publicFolderKey.writeTo(buffer);
            endField(buffer, start);
        }
        fieldCount++;
        start = beginField(buffer, 1640138510);
        Serializer.writeInt(level, buffer);
        endField(buffer, start);
        fieldCount++;
        start = beginField(buffer, -1869423178);
        Serializer.writeInt(generation, buffer);
        endField(buffer, start);
        writeFieldCount(buffer, fieldCount, countPosition, version);
        return version + 1;
    }
}
