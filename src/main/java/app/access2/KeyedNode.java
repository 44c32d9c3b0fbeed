package app.access2;

import app.clearance.ClearanceListener;
import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.FileName;
import app.protocol.CryptoException;
import events2.ElementListener;
import app.entity2.FileNode;
import app.crypto.EncryptedPayload;
import app.crypto.EncryptedPrivateKey;
import app.crypto.KeyPair;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.melvenex.LinkMeta;
import app.meta.api.MetaProvider;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import app.sync.SyncOperation;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

/**
 * A node whose own private key is stored only in encrypted form under masterKey. The private key and
 * the unlocked flag are transient, so after reading this node is not readable until unlock
 * succeeds.
 */
@Deprecated
public class KeyedNode extends FileNode {

	private PublicKey keyHolder;
	private transient PrivateKey cipherKey;
	private EncryptedPrivateKey keyStore;
	private transient boolean unlocked = false;
	private transient SymmetricKey masterKey;
	
	public KeyedNode() {}
	
	/**
	 * masterKey must be set before applyKeyPair, because applyKeyPair encrypts the new private key
	 * under masterKey.
	 */
	protected KeyedNode(ElementKey nodeKey, GroupElement parent, FileName name, 
			long version, SymmetricKey key) {
		super(parent.getUser(), nodeKey, version, parent.getSession());
		initFrom(parent);
		this.setPending(name);
		handler = new LinkMeta(this.key, parent.getKey());
		this.masterKey = key;
		applyKeyPair(new KeyPair());
	}
	
	/** Links this node below its group, keeping the group's key as the parent key. */
	private void initFrom(GroupElement parent) {
		setNodeKey(parent);
	}
	
	public KeyedNode(ElementKey nodeKey, GroupElement parent, FileName name, 
			long version) {
		this(nodeKey, parent, name, version, SymmetricKey.createDefault());
	}
	
	/**
	 * Installs a key pair and re-encrypts its private key under the current masterKey, so keyStore
	 * always matches masterKey and cipherKey.
	 */
	private void applyKeyPair(KeyPair newKp) {
		this.keyHolder = newKp.publicKey;
		this.cipherKey = newKp.privateKey;
		this.keyStore = new EncryptedPrivateKey(this.masterKey, this.cipherKey);
	}
	
	final public KeyedChild createChild(ElementKey user, PublicKey forKey, boolean flagged) {
		return new KeyedChild(this, user, forKey, flagged, masterKey);
	}
	
	final public PublicKey getPublicKey() {
		return this.keyHolder;
	}
	
	@Override
	protected final SymmetricKey createNode(MetaProvider cl) {
		return null;
	}

	/**
	 * Rotates masterKey and re-encrypts the same private key under the new key. cipherKey is needed for
	 * this, which is why the node must be readable.
	 */
	public final SymmetricKey rotateKey() {
		assert(isReadable()) : "must be unlocked to replace key";
		this.masterKey = this.masterKey.rotate();
		keyStore = new EncryptedPrivateKey(this.masterKey, cipherKey);
		return this.masterKey;
	}
	
	/**
	 * Each entry owned by this node is decrypted with the old private key and re-encrypted for the
	 * new public key. applyKeyPair must run after the loop, or the entries would be decrypted with
	 * the new key. Entries of other owners are left as they are.
	 */
	final public void replaceKeys(List<ClearanceList> lists) throws CryptoException {
		assert(isReadable()) : "must be unlocked to replace key";
		KeyPair newKp = new KeyPair();		
		for (ClearanceList list : lists) {
			for (ClearanceEntry e : list.entries) {
				if (e.owner.equals(this.elementKey)) {
					e.keyInfo = new EncryptedPayload(newKp.publicKey, 
							e.deriveKey(this.cipherKey));
				}
			}
		}
		applyKeyPair(newKp);
	}

	@Override
	final public AccessLevel getEffectiveLevel() {
		return AccessLevel.OWNER;
	}

	@Override
	final public boolean isReadable() {
		// cipherKey is transient, so a freshly read node is never readable until unlock has run.
		return isComplete() && this.cipherKey != null;
	}
	
	@Override
	public short getTypeId() {
		return 36;
	}
		
	final public SymmetricKey decryptKeyFor(ClearanceEntry entry)
			throws CryptoException {
		return entry.deriveKey(this.cipherKey);
	}
		
	@Override
	final public SyncOperation getSyncOperation() {
		return null;
	}
	
	@Override
	final public boolean isBusinessGroup() {
		return false;
	}
	
	@Override
	final public boolean isUnlocked() {
		return unlocked;
	}

	@Override
	final public void addListener(MetaProvider metaSource, ClearanceListener cl) {
		System.out.println("activate");
	}
	
	@Override
	final public byte[] getChildTypes() {
		return new byte[]{72};
	}

	@Override
	final public byte getType3() {
		return 0;
	}

	
	@Override
	public final void setName(FileName name) {
		assignName(name);
	}

	/** A keyed node is never frozen, so it is always activated. */
	@Override
	final public boolean isFrozen() {
		return false;
	}

	@Override
	final public boolean shouldCache() {
		return false;
	}
	
	@Override
	public final ElementKey findKey(MetaProvider metaSource, Set<ElementKey> load,
			Set<ElementKey> fileLoad) {
		return null;
	}
	
	@Override
	public final void addListener(ElementListener listener) {
		super.addListener(listener);
	}

	@Override
	public final void setMetaProvider(MetaProvider metaProvider) {
		super.setMetaProvider(metaProvider);
	}
	
	final public void unlock(SymmetricKey key2) 
			throws CryptoException {
		// Decrypts first, so a CryptoException leaves masterKey and unlocked unchanged.
		this.cipherKey = keyStore.decrypt(key2);
		this.masterKey = key2;
		this.unlocked = true;
	}

	/**
	 * Reads a count byte, then that many fields, each stored as a length, an int code and a body.
	 * Unknown codes are kept as extra fields.
	 */
	@Override
	public final int readFields(ByteBuffer buf) {
		int fieldCount = super.readFields(buf);
		byte pos = buf.get();
		for (int i = 0; i < pos; i++) {
			int fieldLength = Serializer.readFieldLength(buf);
			int code = buf.getInt();
			int mark = buf.position();
			switch(code)
			{
				case -1954237600:
					this.keyHolder = PublicKey.decode(buf);
					break;
				case -1361960563:
					this.keyStore = EncryptedPrivateKey.decode(buf);
					break;
				default:
					addExtraField(buf, fieldLength, code, fieldCount);
					break;
			}
			readExtraField(buf, mark, fieldLength, code);
		}
		return ++fieldCount;
	}

	@Override
	public final int computeLength(ByteBuffer directBuf,
			ByteBuffer secondaryBuf) {
		int initialPosition = super.computeLength(directBuf, secondaryBuf);
		byte pos = 0;
		int secondaryInitialPosition = writeLengthPlaceholder(directBuf);
		int extraInitialPosition = writeLengthPlaceholder(secondaryBuf);
		
		// Both key fields go to the secondary buffer and are counted there, which is why the
		// direct group is written with zero fields.
		if (this.keyStore != null) {
			pos++;
			int loc = writeHeaderPlaceholder(secondaryBuf, -1361960563);
			this.keyStore.writeTo(secondaryBuf);
			patchLength(secondaryBuf, loc);
		}
		if (this.keyHolder != null) {
			pos++;
			int loc = writeHeaderPlaceholder(secondaryBuf, -1954237600);
			this.keyHolder.writeTo(secondaryBuf);
			patchLength(secondaryBuf, loc);
		}
				
		writeFieldGroup(directBuf, (byte)0, secondaryInitialPosition, initialPosition);
		writeExtraFields(secondaryBuf, pos, extraInitialPosition, initialPosition);
		return ++initialPosition;
	}

}
