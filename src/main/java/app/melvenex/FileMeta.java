/*
 * Keeps a file's key links on top of MelveNex. parentKey is the parent meta key wrapped under this
 * meta key. keyLink is the files key wrapped under the power key. linkData is a key encrypted to a
 * generated public key, and linkInfo holds the matching private key encrypted under the meta key.
 * initialize or the three-argument constructor sets up the links, unlockWithPowerKey turns keyLink
 * into the transient cachedKey, and verifyKeys and verifyParent check each link. rekey, setParent
 * and rekeyMeta rebuild the links after a key change, and readFields and writeFields store each
 * non-null link as a tagged field.
 */
package app.melvenex;

import app.serial.reader.SerializationException;
import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.EncryptedPrivateKey;
import app.crypto.KeyPair;
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.entity.Element;
import errors.ConnectionError;
import errors.WrappedCacheException;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;

import java.nio.ByteBuffer;

@Deprecated
public final class FileMeta extends MelveNex {
	/**
	 * Element key set by initialize and cleared by reset. It is stored and read back but takes no
	 * part in the key checks.
	 */
	private ElementKey owner;
	/**
	 * When present, getKey unwraps this link in preference to the linkData path.
	 */
	private WrappedKey parentKey;
	/**
	 * unlockWithPowerKey unwraps this into cachedKey, and rekey rebuilds it from cachedKey.
	 */
	private WrappedKey keyLink;
	private EncryptedPayload linkData;
	/**
	 * Set and cleared together with linkData. getKey and verifyKeys decrypt it whenever linkData
	 * is non-null.
	 */
	private EncryptedPrivateKey linkInfo;
	/**
	 * Not serialized. It is null after reset and after deserialization until an unlock with
	 * keyLink fills it.
	 */
	private transient SymmetricKey cachedKey;
	@Override public final short getTypeId() {
		return 57;
	}
	public FileMeta() {
		
	}
	private FileMeta(SymmetricKey filesKey, SymmetricKey metaKey) {
		super(filesKey, false, metaKey);
	}
	public FileMeta(SymmetricKey filesKey, SymmetricKey metaKey, SymmetricKey parentMetaKey) {
		this(filesKey, metaKey);
		// Without a parent meta key, parentKey stays null, so getKey can only use linkData.
		if(parentMetaKey != null)
			parentKey = new WrappedKey(super.metaKey, parentMetaKey);
	}
	// opt may be null; then a new key pair is created
	public final void initialize(SymmetricKey filesKey, SymmetricKey key, ElementKey pseudo, KeyPairGeneratorThread opt) {
		// Clearing parentKeyWrap and parentKey sends getKey down the linkData path. If key is
		// null, linkData and linkInfo keep their previous values.
		super.parentKeyWrap = null;
		cachedKey = filesKey;
		keyLink = new WrappedKey(powerKey, cachedKey);
		parentKey = null;
		this.owner = pseudo;
		if(key != null) {
			KeyPair keyPair = null;
			if(opt != null) {
				try {
					keyPair = opt.awaitKeyPair();
				} catch (InterruptedException e) {}
			}
			// An interrupted wait leaves keyPair null, so a fresh pair is generated here instead
			// of failing.
			if(keyPair == null)
				keyPair = new KeyPair();
			linkData = new EncryptedPayload(keyPair.publicKey, key);
			linkInfo = new EncryptedPrivateKey(metaKey, keyPair.privateKey);
		}
	}
	/** Changes keys and removes old information */
	public final void reset(SymmetricKey newPowerKey, SymmetricKey parentMetaKey) {
		// The old power key is wrapped under the new one. Every link built from the old keys is
		// dropped, and parentKey is rewrapped under the unchanged meta key.
		parentKeyWrap = new WrappedKey(newPowerKey, powerKey);
		cachedKey = null;
		keyLink = null;
		parentKey = new WrappedKey(super.metaKey, parentMetaKey);
		linkData = null;
		linkInfo = null;
		this.owner = null;
	}
	@Override public final boolean hasParent() {
		// True only while parentKeyWrap is null. initialize clears it and reset sets it.
		return parentKeyWrap == null;
	}
	@Override public final synchronized void unlockWithPowerKey(Element element, SymmetricKey key) throws ConnectionError, SerializationException {
		super.unlockWithPowerKey(element, key);
		try {
			// With no keyLink, for example after reset, cachedKey keeps its value.
			if(keyLink != null)
				cachedKey = keyLink.unwrap(key);
		} catch (CryptoException e) {
			throw new ConnectionError(element, e);
		}
	}
	@Override protected final void verifyKeys(SymmetricKey unverifiedKey,
			MetaBase parentKeys) throws WrappedCacheException {
		super.verifyKeys(unverifiedKey, parentKeys);
		// Each link that is present is checked against the current keys and absent links are
		// skipped. Any CryptoException becomes a WrappedCacheException.
		try {
			if(keyLink != null)
				keyLink.checkKeys(powerKey, cachedKey);
			if(parentKey != null)
				parentKey.checkKeys(super.metaKey, parentKeys.getParentKey());
			// Checks the link data against the decrypted private key
			if(linkData != null) {
				PrivateKey key = linkInfo.decrypt(super.metaKey);
				linkData.checkVersion(key);
			}
		} catch(CryptoException e) {
			throw new WrappedCacheException(e);
		}
	}
	@Override public final void verifyParent(SymmetricKey metaKey, MetaBase directory) throws WrappedCacheException {
		try {
			super.verifyParent(metaKey, directory);
			if(parentKey != null) {
				// Unwraps the stored parent key and requires it to equal the directory's parent
				// key.
				SymmetricKey link = parentKey.unwrap(super.metaKey);
				checkKeyEquals(link, directory.getParentKey(), "ParentMetaLink");
			}
		} catch (CryptoException e) {
			throw new WrappedCacheException(e);
		}
	}
	@Override public final void rekey(SymmetricKey newPowerKey,
			MetaBase parentKeys) {
		super.rekey(newPowerKey, parentKeys);
		// Only a known files key can be rewrapped. With cachedKey null, keyLink is left as it was.
		if(cachedKey != null) {
			keyLink = new WrappedKey(powerKey, cachedKey);
		}
	}
	@Override public final SymmetricKey getKey() throws CryptoException {
		SymmetricKey dataKey = null;
		// Returns null when there is no meta key or when neither link exists. If both links exist,
		// parentKey wins.
		if(super.metaKey == null)
			return null;
		if(parentKey != null) {
			dataKey = parentKey.unwrap(super.metaKey);
		} else if(linkData != null) {
			PrivateKey key = linkInfo.decrypt(super.metaKey);
			dataKey = linkData.decrypt(key);
		}
		return dataKey;
	}
	public final byte[] getKeyBytes() {
		// cachedKey must already be set by initialize or by an unlock through keyLink.
		return cachedKey.getKeyBytes();
	}
	@Override public final boolean hasPassword() {
		return false;
	}
	@Override public final EncryptedPayload getSigningKey() {
		return null;
	}
	@Override public final void setParent(SymmetricKey pmk, MetaBase parent) {
		super.setParent(pmk, parent);
		// Only links that already exist are rebuilt for the new parent; none is created here.
		if(parentKey != null) {
			parentKey = new WrappedKey(super.metaKey, parent.getParentKey());
		}
		if(linkData != null) {
			linkData = linkData.withContent(parent.getParentKey());
		}
	}
	// Rewraps the parent key and creates new link data with a fresh key pair
	@Override public final void rekeyMeta(SymmetricKey newKey, MetaBase parentKeys) {
		super.rekeyMeta(newKey, parentKeys);
		if(parentKey != null) {
			parentKey = new WrappedKey(super.metaKey, parentKeys.getParentKey());
		}
		if(linkData != null) {
			// A new key pair is made on each call, so linkInfo has to be replaced together with
			// linkData.
			KeyPair keyPair = new KeyPair();
			linkData = new EncryptedPayload(keyPair.publicKey, parentKeys.getParentKey());
			linkInfo = new EncryptedPrivateKey(super.metaKey, keyPair.privateKey);
		}
	}
	@Override public final int readFields(ByteBuffer buff) {
		int g = super.readFields(buff);
		byte totalFields = buff.get();
		for(int i = 0; i < totalFields; i++) {
			int keyId = Serializer.readFieldHeader(buff);
			int fieldCode = buff.getInt();
			int startPos = buff.position();
			// Fields are matched by code, so the order in which writeFields emits them does not
			// matter. Unknown codes are kept through addExtraField.
			switch(fieldCode) {
			case -264423066:
				parentKey = WrappedKey.deserialize(buff);
				break;
			case 2094091857:
				keyLink = WrappedKey.deserialize(buff);
				break;
			case 1804718697:
				linkData = EncryptedPayload.decode(buff);
				break;
			case 392852947:
				linkInfo = EncryptedPrivateKey.decode(buff);
				break;
			case 1510658225:
				owner = ElementKey.read(buff);
				break;
			default:
				addExtraField(buff, keyId, fieldCode, g);
			}
			readExtraField(buff, startPos, keyId, fieldCode);
		}
		return g + 1;
	}
	@Override public final int writeFields(ByteBuffer buff) {
		int base = super.writeFields(buff);
		byte totalFields = 0;
		int encStart = beginFieldGroup(buff);
		// Each present field gets a header placeholder, whose length patchLength fills in after
		// the body is written. totalFields counts the fields for writeFieldGroup.
		if(owner != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 1510658225);
			owner.write(buff);
			patchLength(buff, fieldStart);
		}
		if(parentKey != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, -264423066);
			parentKey.serialize(buff);
			patchLength(buff, fieldStart);
		}
		if(linkInfo != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 392852947);
			linkInfo.writeTo(buff);
			patchLength(buff, fieldStart);
		}
		if(linkData != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 1804718697);
			linkData.writeTo(buff);
			patchLength(buff, fieldStart);
		}
		if(keyLink != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 2094091857);
			keyLink.serialize(buff);
			patchLength(buff, fieldStart);
		}
		writeFieldGroup(buff, totalFields, encStart, base);
		return base + 1;
	}
}
