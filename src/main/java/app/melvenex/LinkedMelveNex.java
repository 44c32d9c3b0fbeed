/*
 * Adds three optional ways to reach a folder's power key: a payload holding it encrypted to a
 * public key, an access key that stores it directly, and a link wrapping the parent's meta key
 * under this meta key. Each override runs the base step first and then rewraps these fields so
 * they follow the rotated power and meta keys. Both unlock paths here end in unlockWithPowerKey.
 * The three fields are written and read as tagged entries after the base fields.
 */
package app.melvenex;

import app.serial.reader.SerializationException;
import errors.ConnectionError;
import errors.RuntimeCacheException;
import errors.WrappedCacheException;

import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.codec2.Serializer;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;

public class LinkedMelveNex extends MelveNex {
    private EncryptedPayload signingKey;
    /**
     * Holds the parent's meta key (the value the parent returns from getParentKey) wrapped under
     * this meta key; it stays null unless the keyset was built with a parent meta key.
     */
    private WrappedKey parentLink;

    /**
     * When not null it holds the power key itself and is written out by writeFields, which lets
     * unlock() open the folder without any secret.
     */
    private SymmetricKey accessKey;

    @Override
    protected final void verifyKeys(SymmetricKey folderKey, MetaBase keys) throws WrappedCacheException {
        // The link is checked only when both it and the parent's meta key exist; a crypto failure
        // is rethrown as WrappedCacheException.
        super.verifyKeys(folderKey, keys);
        if (parentLink != null && keys.getParentKey() != null) {
            try {
                parentLink.checkKeys(metaKey, keys.getParentKey());
            } catch (CryptoException e) {
                throw new WrappedCacheException(e);
            }
        }
    }

    public final void verifyParent(SymmetricKey folderKey, MetaBase parent) throws WrappedCacheException {
        try {
            super.verifyParent(folderKey, parent);
            verifyParentLink(parent);
        } catch (CryptoException e) {
            throw new WrappedCacheException(e);
        }
    }

    private void verifyParentLink(MetaBase parent) throws CryptoException, WrappedCacheException {
        if (parentLink != null) {
            SymmetricKey parentRoots = parentLink.unwrap(metaKey);
            checkKeyEquals(parentRoots, parent.getParentKey(), "ParentMetaLink");
        }
    }

    /**
     * Decrypts the power key with the given secret and unlocks the folder with it.
     */
    @SneakyThrows
    public final synchronized void unlockWithSecret(Element element, PrivateKey secret) {
        // A missing payload and a failed decryption raise the same ConnectionError, so a caller
        // cannot tell them apart.
        if (!hasSigningKey())
            throw new ConnectionError(element);
        SymmetricKey roots;
        try {
            roots = signingKey.decrypt(secret);
        } catch (CryptoException e) {
            throw new ConnectionError(element);
        }
        unlockWithPowerKey(element, roots);
    }

    public final void setParentKey(SymmetricKey parentKey) {
        // Replaces the wrap so that the given key unlocks this power key through
        // unlockWithParentKey.
        parentKeyWrap = new WrappedKey(parentKey, powerKey);
    }

    public final synchronized void unlock(Element element) throws ConnectionError, SerializationException {
        if (!hasAccessKey())
            throw new RuntimeCacheException();
        unlockWithPowerKey(element, accessKey);
    }

    public void rekey(SymmetricKey key, MetaBase keys) {
        super.rekey(key, keys);
        // super.rekey has already rotated powerKey, so the payload and the access key are
        // refreshed to hold the new one; the old power key no longer unwraps the rewrapped meta
        // and files keys.
        if (hasSigningKey()) {
            signingKey = signingKey.withContent(powerKey);
        }
        if (accessKey != null) {
            accessKey = powerKey;
        }
    }

    public final boolean hasAccessKey() {
        return accessKey != null;
    }

    public final void setSigningKey(PublicKey pk) {
        signingKey = new EncryptedPayload(pk, powerKey);
    }

    public LinkedMelveNex(SymmetricKey parentKey, SymmetricKey myKey, SymmetricKey parentMetaKey) {
        this(parentKey,myKey);
        this.parentLink = new WrappedKey(metaKey, parentMetaKey);
    }

    private LinkedMelveNex(SymmetricKey parentKey, SymmetricKey myKey) {
        super(myKey, false, parentKey);
    }

    public LinkedMelveNex() {
    }

    public final void setAccessEnabled(boolean b) {
        // Enabling copies whatever power key is current, so the keyset must be unlocked first.
        assert powerKey != null;
        if (b) {
            accessKey = powerKey;
        } else {
            accessKey = null;
        }
    }


    public short getTypeId() {
        return 53;
    }

    public final boolean hasSigningKey() {
        return signingKey != null;
    }

    public final EncryptedPayload getSigningKey() {
        return signingKey;
    }

    public final void clearSigningKey() {
        signingKey = null;

    }

    @Override
    public final SymmetricKey getKey() throws CryptoException {
        // Returns the parent's meta key, or null when there is no link or when the meta key has
        // not yet been set by an unlock.
        if (parentLink == null || metaKey == null) {
            return null;
        } else {
            return parentLink.unwrap(metaKey);
        }
    }

    public final void setParent(SymmetricKey fkey, MetaBase pparent) {
        super.setParent(fkey, pparent);
        // The link is rebuilt for the new parent only when one exists; a keyset without a link
        // stays without one.
        if (parentLink != null) {
            parentLink = new WrappedKey(metaKey, pparent.getParentKey());
        }
    }

    public final void rekeyMeta(SymmetricKey newChildKey, MetaBase pparent) {
        super.rekeyMeta(newChildKey, pparent);
        // The base call rotated metaKey, so the link is rewrapped under the new meta key; without
        // this, getKey could not unwrap it.
        if (parentLink != null) {
            parentLink = new WrappedKey(metaKey, pparent.getParentKey());
        }

    }

    @Override
    public int readFields(ByteBuffer buffer) {
        // Each tagged field is read as length, tag and then content. Unknown tags are skipped,
        // finishField runs after every field, and the result is the base version plus one.
        int version = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int tag = buffer.getInt();
            int start = buffer.position();
            switch (tag) {
                case -1858595439:
                    accessKey = SymmetricKey.deserialize(buffer);
                    break;
                case -264423066:
                    parentLink = WrappedKey.deserialize(buffer);
                    break;
                case 1062621103:
                    signingKey = EncryptedPayload.decode(buffer);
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
        byte fieldCount = 0;
        // The count slot is reserved first because the number of present fields, from zero to
        // three, is known only after they are written.
        int countPosition = reserveFieldCount(buffer);
        if (signingKey != null) {
            fieldCount = 1;
            int start = beginField(buffer, 1062621103);
            signingKey.writeTo(buffer);
            endField(buffer, start);
        }
        if (parentLink != null) {
            fieldCount++;
            int start = beginField(buffer, -264423066);
            parentLink.serialize(buffer);
            endField(buffer, start);
        }
        if (accessKey != null) {
            fieldCount++;
            int start = beginField(buffer, -1858595439);
            accessKey.writeTo(buffer);
            endField(buffer, start);
        }
        writeFieldCount(buffer, fieldCount, countPosition, version);
        return version + 1;
    }

}
