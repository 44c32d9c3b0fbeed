/*
 * Holds one member's access record beneath a KeyedNode: the member's element key, a flag, the
 * member's public key, a payload built from that key and the node's masterKey, and this element's
 * own key wrapped under the parent's key. KeyedNode.createChild builds it, deriveKey recovers the
 * payload with a private key, and assignFrom unwraps this element's key through the parent node.
 * readFields and computeLength carry the five fields as tagged entries that are matched by code.
 */
package app.access2;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.protocol.CryptoException;
import app.entity.Element;
import errors.ConnectionError;
import events2.ElementEvent;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.meta.api.MetaProvider;
import app.codec2.Serializer;
import app.security.SymmetricKey;
import app.security.WrappedKey;

import java.nio.ByteBuffer;
import lombok.SneakyThrows;

@Deprecated
public final class KeyedChild extends Element {

	private ElementKey owner;
	private PublicKey keyHolder;
	private WrappedKey wrappedKey;
	private EncryptedPayload keyChain;
	private boolean flagged;
	
	
	protected KeyedChild(KeyedNode parent, ElementKey owner, PublicKey key, 
			boolean flagged, SymmetricKey masterKey) {
		// Each child gets a fresh default key of its own, and the third argument is whatever key
		// the parent returns for type byte 72.
		super(parent, SymmetricKey.createDefault(), parent.keyForType((byte) 72));
		this.owner = owner;
		this.keyHolder = key;
		// This needs this.key, which super has just set, and wraps it under the parent's key so
		// assignFrom can later unwrap it with the KeyedNode's key.
		this.wrappedKey = new WrappedKey(parent.key, this.key);
		// Built from the member's public key and the parent's masterKey, so deriveKey with the
		// matching private key yields that masterKey.
		this.keyChain = new EncryptedPayload(key, masterKey);
		this.flagged = flagged;
	}
	
	final public void setFlagged(boolean flag) {
		this.flagged = flag;
	}

	final public ElementKey getMemberId() {
		return this.owner;
	}
	
	final public boolean isFlagged() {
		return flagged;
	}
	
	/**
	 * Later deriveKey calls decrypt this new content instead of the masterKey given at
	 * construction.
	 */
	final public void updateKey(SymmetricKey encryptee) {
		this.keyChain = this.keyChain.withContent(encryptee);
	}

	final public SymmetricKey deriveKey(PrivateKey key) throws CryptoException {
		return keyChain.decrypt(key);
	}
	

	@Override
	final public AccessLevel getEffectiveLevel() {
		return AccessLevel.OWNER;
	}

	@Override
	final public ElementEvent getDefaultHandler() {
		return new ElementEvent(this, null, app.access.ElementEvent.ROLE_MEMBER_UPDATE);
	}
	
	@Override
	final public short getTypeId() {
		return 37;
	}
	
	@Override
	final public void setMetaProvider(MetaProvider metaProvider) {
		super.setMetaProvider(metaProvider);
	}
	
	@Override
	@SneakyThrows(ConnectionError.class)
	public final void assignFrom(Element assign) {
		// Only the parent node may assign. A different elementKey raises ConnectionError without a
		// checked declaration, and a parent that is not a KeyedNode fails the cast.
		if(assign.elementKey.equals(getNodeKey())) {
			try {
				KeyedNode cNode = (KeyedNode)assign;
				SymmetricKey audit = this.wrappedKey.unwrap(cNode.key);
				this.decryptWithKey(audit);
			} catch (CryptoException e) {
				// A failed unwrap or decrypt is only printed, so the element stays encrypted and
				// the caller sees no error.
				e.printStackTrace();
			}
		} else {
			throw sneakyThrow(new ConnectionError(this));
		}
	}
	
	/**
	 * Used before readFields, and every field stays null or false until a matching code is read.
	 */
	public KeyedChild() {}
	
	@Override
	public final int readFields(ByteBuffer buf) {
		int fieldCount = super.readFields(buf);
		// Each of the count's entries is a length, an int code and a payload. Unknown codes go to
		// addExtraField, and readExtraField receives the start mark and declared length after
		// every entry.
		byte pos = buf.get();
		for (int i = 0; i < pos; i++) {
			int fieldLength = Serializer.readFieldLength(buf);
			int code = buf.getInt();
			int mark = buf.position();
			switch(code)
			{
				case -884066389:
					this.keyHolder = PublicKey.decode(buf);
					break;
				case 3599307:
					this.owner = ElementKey.read(buf);
					break;
				case 307850361:
					this.flagged = Serializer.readBoolean(buf);
					break;
				case 129608048:
					this.keyChain = EncryptedPayload.decode(buf);
					break;
				case 1650166766:
					this.wrappedKey = WrappedKey.deserialize(buf);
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
		int secondaryInitialPosition = writeLengthPlaceholder(directBuf);
		int extraInitialPosition = writeLengthPlaceholder(secondaryBuf);
		
		// The write order differs from readFields, which matches by code. flagged is always
		// written, so pos ends between 1 and 4. With every field set, pos is 4 and extraPos is 1.
		byte pos = 0;
		// the owner goes to the secondary buffer and is counted there
		byte extraPos = 0;
		
		// Each field writes a header placeholder with its code, then its payload, and patchLength
		// then fills in the real length.
		if (this.wrappedKey != null) {
			pos++;
			int loc = writeHeaderPlaceholder(directBuf, 1650166766);
			this.wrappedKey.serialize(directBuf);
			patchLength(directBuf, loc);
		}
		pos++;
		int loc = writeHeaderPlaceholder(directBuf, 307850361);
		Serializer.writeBoolean(this.flagged, directBuf);
		patchLength(directBuf, loc);
		if (this.owner != null) {
			extraPos++;
			loc = writeHeaderPlaceholder(secondaryBuf, 3599307);
			this.owner.write(secondaryBuf);
			patchLength(secondaryBuf, loc);
		}
		if (this.keyHolder != null) {
			pos++;
			loc = writeHeaderPlaceholder(directBuf, -884066389);
			this.keyHolder.writeTo(directBuf);
			patchLength(directBuf, loc);
		}
		if (this.keyChain != null) {
			pos++;
			loc = writeHeaderPlaceholder(directBuf, 129608048);
			this.keyChain.writeTo(directBuf);
			patchLength(directBuf, loc);
		}
				
		writeFieldGroup(directBuf, pos, secondaryInitialPosition, initialPosition);
		writeExtraFields(secondaryBuf, extraPos, extraInitialPosition, initialPosition);
		return ++initialPosition;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception leaves unchecked. The RuntimeException
		// return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
	
}
