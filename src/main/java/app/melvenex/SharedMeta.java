/*
 * Adds shared access to LinkedMelveNex. A key is either given directly or decrypted from a user's
 * userLinks entry with that user's private key. It is accepted if acl verifies it, either as given
 * or after unwrapping one of links. The accepted key then decrypts info into a private key, which
 * becomes the signing session together with the element. The key is cached before the parent
 * unlock runs. copy gives each clone its own userLinks map.
 */
package app.melvenex;

import app.serial.reader.SerializationException;
import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.EncryptedPrivateKey;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity2.Playlist;
import errors.ConnectionError;
import app.lock.request.SerializableSignature;
import app.lock.request.SignatureSource;
import app.metadata.KeyCheck;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SharedMeta extends LinkedMelveNex {
	// Checks whether a given key is the right one
	private KeyCheck acl;
	// Wrapped keys tried when the given key does not match
	private ArrayList<WrappedKey> links;
	// Encrypted meta keys per user
	private HashMap<ElementKey,EncryptedPayload> userLinks;
	// Private key for the signature session
	private EncryptedPrivateKey info;
	/**
	 * Public key returned by getSettings. It is only stored and read back here.
	 */
	private PublicKey settings;
	
	/**
	 * Set on each successful unlock and read by getCachedKey. It is not serialized.
	 */
	private transient SymmetricKey cachedKey;
	private transient SerializableSignature session;
	
	@Override public final short getTypeId() {
		return 56;
	}
	@Override public final int readFields(ByteBuffer buff) {
		int g = super.readFields(buff);
		byte totalFields = buff.get();
		for(int i = 0; i < totalFields; i++) {
			int keyId = Serializer.readFieldHeader(buff);
			int fieldCode = buff.getInt();
			int startPos = buff.position();
			switch(fieldCode) {
			case 830935069:
				info = EncryptedPrivateKey.decode(buff);
				break;
			case 1491835389:
				acl = (KeyCheck) BaseMessage.deserialize(buff);
				break;
			case 1446899510:
				settings = PublicKey.decode(buff);
				break;
			case 443975437:
				// Collections are stored as a length followed by that many entries, and the map is
				// presized to the length.
				int len = Serializer.readLength(buff);
				userLinks = new HashMap<ElementKey, EncryptedPayload>(len);
				for(int k = 0; k < len; k++) {
					ElementKey user = ElementKey.read(buff);
					EncryptedPayload data = EncryptedPayload.decode(buff);
					userLinks.put(user, data);
				}
				break;
			case -749599023:
				len = Serializer.readLength(buff);
				links = new ArrayList<WrappedKey>(len);
				for(int k = 0; k < len; k++) {
					WrappedKey data = WrappedKey.deserialize(buff);
					links.add(data);
				}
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
		// Entries are written in HashMap iteration order, and the reader rebuilds a map, so the
		// order carries no meaning. The assert checks that the loop wrote exactly len entries.
		if(userLinks != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 443975437);
			int len = userLinks.size();
			Serializer.writeLength(len, buff);
			for(Map.Entry<ElementKey, EncryptedPayload> entry : userLinks.entrySet()) {
				ElementKey key = entry.getKey();
				EncryptedPayload data = entry.getValue();
				key.write(buff);
				data.writeTo(buff);
				len--;
			}
			assert(len == 0);
			patchLength(buff, fieldStart);
		}
		if(links != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, -749599023);
			int len = links.size();
			Serializer.writeLength(len, buff);
			for(WrappedKey key: links) {
				key.serialize(buff);
				len--;
			}
			assert(len == 0);
			patchLength(buff, fieldStart);
		}
		if(info != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 830935069);
			info.writeTo(buff);
			patchLength(buff, fieldStart);
		}
		if(settings != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 1446899510);
			settings.writeTo(buff);
			patchLength(buff, fieldStart);
		}
		if(acl != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 1491835389);
			acl.toBytes(buff);
			patchLength(buff, fieldStart);
		}
		writeFieldGroup(buff, totalFields, encStart, base);
		return base + 1;
	}
	public final void unlockForUser(Playlist own, ElementKey user, PrivateKey privKey) throws ConnectionError, SerializationException {
		// A missing map or a user without an entry both give a ConnectionError naming the user.
		EncryptedPayload key = (userLinks == null) ? null : userLinks.get(user);
		if(key == null)
			throw new ConnectionError("No socket for user " + user, own);
		SymmetricKey metaKey;
		try {
			// A CryptoException from decrypting the user's payload becomes a ConnectionError. A
			// failed unlock throws its own ConnectionError.
			metaKey = key.decrypt(privKey);
			unlockWithParentKey(own, metaKey);
		} catch (CryptoException e) {
			throw new ConnectionError(own, e);
		}
		
	}
	@Override
	public final synchronized void unlockWithParentKey(Element element, SymmetricKey key) throws ConnectionError, SerializationException {
		// May replace key with a key unwrapped from links. That unwrapped key is what gets cached
		// and passed on.
		key = findMatchingKey(key);
		if(key == null)
			throw new ConnectionError("Wrong key", element);
		try {
			// info is decrypted before any state changes, so a wrong key leaves cachedKey and
			// session as they were. If the parent unlock fails afterwards, both stay set. element
			// must be a SignatureSource.
			PrivateKey info = this.info.decrypt(key);
			cachedKey = key;
			session = new SerializableSignature((SignatureSource) element, info);
			super.unlockWithParentKey(element, key);
		} catch (CryptoException e) {
			throw new ConnectionError(element, e);
		}
	}
	/**
	 * acl must have been read before this is called. Example: the provided key fails acl, links[0]
	 * throws on unwrap and is skipped, and links[1] unwraps to a key that acl verifies, so that
	 * key is returned. Null means no candidate passed.
	 */
	private SymmetricKey findMatchingKey(SymmetricKey provided) {
		if(acl.verify(provided))
			return provided;
		
		if(links != null) {
			
			for(WrappedKey link : links) {
				try {
					SymmetricKey key = link.unwrap(provided);
					if(acl.verify(key))
						return key;
					
				} catch (CryptoException e) {}
			}
		}
		return null;
	}
	public final SerializableSignature getSession() {
		return this.session;
	}
	public final Collection<KeyPair> getUsers() {
		if(userLinks != null)  {
			Set<KeyPair> users = new HashSet<KeyPair>();
			// Builds a new set of KeyPairs from the map's keys on every call. An empty list is
			// returned when there is no map.
			for(ElementKey pub : userLinks.keySet()) {
				users.add(new KeyPair(pub));
			}
			return users;
		}
		return Collections.emptyList();
	}
	public final PublicKey getSettings() {
		return settings;
	}
	public final SymmetricKey getCachedKey() {
		return cachedKey;
	}
	@Override public final void rekey(SymmetricKey newPowerKey,
			MetaBase parentKeys) {
		super.rekey(newPowerKey, parentKeys);
		if(userLinks != null) {
			for(EncryptedPayload data : userLinks.values()) {
				data.withContent(parentKeys.getOwnKey());
			}
		}
	}
	@Override public final MetaBase copy() {
		SharedMeta clone = (SharedMeta) super.copy();
		if(userLinks != null) {
			// super.copy is shallow. Cloning the map means entries added to or removed from the
			// clone do not touch the original. The payloads themselves, links and the other fields
			// remain shared.
			clone.userLinks = (HashMap<ElementKey, EncryptedPayload>) userLinks.clone();
		}
		return clone;
	}
}
