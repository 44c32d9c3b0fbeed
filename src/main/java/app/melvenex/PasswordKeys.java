/*
 * Holds a login's key chain. A key derived from the user id, a password hash input and authLevel
 * unwraps an owner key, which in turn unwraps a current key. A KeyCheck of the derived key lets
 * credentials be tested without unwrapping anything. unlockWithCredentials derives, checks and
 * unwraps in that order and ends in setCurrentKey, and getOwnKey then returns the current key.
 * Most operations overridden from the base type throw SilentRuntimeException.
 */
package app.melvenex;

import app.serial.reader.SerializationException;
import errors.ConnectionError;

import app.access.LoginName;
import app.codec2.Serializer;
import app.entity.Element;
import app.metadata.KeyCheck;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageException;
import clearance2.GroupRoom;
import protocol.SilentRuntimeException;

import java.nio.ByteBuffer;

final public class PasswordKeys extends MetaBase {

    /**
     * The current key wrapped under the owner key.
     */
    private WrappedKey ownerWrap;
    /**
     * The owner key wrapped under the key derived from the credentials.
     */
    private WrappedKey usernameWrap;
    private WrappedKey secondaryWrap;
    /**
     * Set by the constructor and by setCurrentKey; null after deserialization until an unlock.
     */
    public transient SymmetricKey currentKey;

    /**
     * It is an input to key derivation, so a stored value must stay as written or the derived key
     * changes; new instances use 3.
     */
    private byte authLevel;
    /**
     * Written and read, but never set by the constructor, so new instances carry 0.
     */
    private byte kdfType;

    public KeyCheck userKey;

    public PasswordKeys(LoginName c, String passwordHashInput, SymmetricKey ownerKey) {
        currentKey = SymmetricKey.createDefault();
        ownerWrap = new WrappedKey(ownerKey, currentKey);
        authLevel = 3;
        // The same derivation runs again at each login, so that userKey can confirm the
        // credentials and usernameWrap can yield the owner key.
        SymmetricKey symmetricKey = SymmetricKey.deriveKey(c.getUserId(), passwordHashInput, authLevel);
        userKey = new KeyCheck(symmetricKey);
        usernameWrap = new WrappedKey(symmetricKey, ownerKey);

    }

    public PasswordKeys() {
    }

    @Override
    final public void verifyParent(SymmetricKey key, MetaBase data) {
        throw new SilentRuntimeException();
    }

    final public boolean verifyCredentials(LoginName c, String passwordHashInput) {
        SymmetricKey key = SymmetricKey.deriveKey(c.getUserId(), passwordHashInput, authLevel);
        return (userKey.verify(key));
    }


    final public synchronized SymmetricKey unlockWithCredentials(GroupRoom mappingResponse, LoginName c,
                                                                 String passwordHashInput) throws ConnectionError, SerializationException {
        // Returns the derived key, not the owner key. When authLevel is below 3 and the input has
        // uppercase letters, one retry is made with the input lowercased; for example, "AbC" that
        // fails at level 2 is tried again as "abc".
        SymmetricKey key = SymmetricKey.deriveKey(c.getUserId(), passwordHashInput, authLevel);
        if (userKey.verify(key)) {
            return (unlockWithUserKey(mappingResponse, key));
        } else if (authLevel < 3 &&
                !passwordHashInput.toLowerCase().equals(passwordHashInput)) {
            /* try to recover if authLevel does not match */
            return unlockWithCredentials(mappingResponse, c, passwordHashInput.toLowerCase());
        } else {
            throw new ConnectionError("Wrong username and/or password", mappingResponse);
        }
    }

    final public SymmetricKey unlockWithUserKey(GroupRoom mappingResponse, SymmetricKey key) throws ConnectionError, SerializationException {
        try {
            // Returns the key passed in, not the unwrapped owner key; a key that does not unwrap
            // becomes ConnectionError.
            SymmetricKey symmetricKey = usernameWrap.unwrap(key);
            setCurrentKey(mappingResponse, symmetricKey);
            return (key);
        } catch (CryptoException e) {
            throw new ConnectionError(mappingResponse, e);
        }
    }

    synchronized public void setCurrentKey(GroupRoom r, SymmetricKey symmetricKey) throws ConnectionError, SerializationException {
        try {
            // The key passed in is the owner key. currentKey changes only after both the unwrap
            // and applyKey succeed.
            SymmetricKey newCurrent = ownerWrap.unwrap(symmetricKey);
            r.getKeyPath(symmetricKey);
            currentKey = newCurrent;
        } catch (MessageException e) {
            throw new ConnectionError(r, e);
        } catch (CryptoException e) {
            throw new ConnectionError(r, e);
        }
    }

    final public SymmetricKey getOwnKey() {
        // MelveNex.loadFrom uses this as the parent key when this instance is passed as the
        // parent.
        return currentKey;
    }

    final public short getTypeId() {
        return 51;
    }

    final public void loadFrom(Element element, MetaBase parentVal) {
        throw new SilentRuntimeException();
    }

    final public void setParent(SymmetricKey parent, MetaBase pkeys) {
        throw new SilentRuntimeException();
    }

    final public void setKeys(SymmetricKey parent, SymmetricKey folderkey) {
        throw new SilentRuntimeException();
    }

    final public SymmetricKey getParentKey() {
        throw new SilentRuntimeException();
    }

    final public SymmetricKey resolveChild(MelveNex child, SymmetricKey key) {
        throw new SilentRuntimeException();
    }

    @Override
    final public int readFields(ByteBuffer buffer) {
        // Fields are matched by tag, and any field missing from the input keeps its current value;
        // for example, authLevel stays 0 on an empty instance.
        int version = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int tag = buffer.getInt();
            int start = buffer.position();
            switch (tag) {
                case -1994383658:
                    userKey = (KeyCheck) BaseMessage.read(buffer);
                    break;
                case -1860017036:
                    usernameWrap = WrappedKey.deserialize(buffer);
                    break;
                case 681766499:
                    secondaryWrap = WrappedKey.deserialize(buffer);
                    break;
                case 1222361157:
                    authLevel = Serializer.readByte(buffer);
                    break;
                case 1781241953:
                    ownerWrap = WrappedKey.deserialize(buffer);
                    break;
                case 1979439546:
                    kdfType = Serializer.readByte(buffer);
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
    final public int writeFields(ByteBuffer buffer) {
        int version = super.writeFields(buffer);
        int countPosition = reserveFieldCount(buffer);
        // authLevel and kdfType are always written, so the count starts at 2 and reaches 6 when
        // all four optional fields are present.
        int start = beginField(buffer, 1222361157);
        Serializer.writeByte(authLevel, buffer);
        endField(buffer, start);
        byte fieldCount = 2;
        start = beginField(buffer, 1979439546);
        Serializer.writeByte(kdfType, buffer);
        endField(buffer, start);
        if (usernameWrap != null) {
            fieldCount = 3;
            start = beginField(buffer, -1860017036);
            usernameWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (secondaryWrap != null) {
            fieldCount++;
            start = beginField(buffer, 681766499);
            secondaryWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (ownerWrap != null) {
            fieldCount++;
            start = beginField(buffer, 1781241953);
            ownerWrap.serialize(buffer);
            endField(buffer, start);
        }
        if (userKey != null) {
            fieldCount++;
            start = beginField(buffer, -1994383658);
            userKey.toBytes(buffer);
            endField(buffer, start);
        }
        writeFieldCount(buffer, fieldCount, countPosition, version);
        return version + 1;
    }
}
