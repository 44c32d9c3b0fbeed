/*
 * The wrapping key is normally a MelveNex files key: setParent and resolveChild build link that
 * way, and verifyParent and loadFrom unwrap it with the files key again. setKeys instead wraps the
 * power key under the meta key. readFields and writeFields store link as a single tagged field.
 */
package app.melvenex;

import app.codec2.Serializer;
import app.entity.Element;
import errors.ConnectionError;
import errors.WrappedCacheException;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.security.WrappedKey;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import protocol.SilentRuntimeException;

import java.nio.ByteBuffer;

/*
 * Meta data holding a single key wrapped with the files key of another meta.
 */
public final class LinkMeta extends MetaBase {

	private WrappedKey link;

	@Override public final short getTypeId() {
		return 54;
	}

	public LinkMeta() {
	}

	/**
	 * Wraps ownName under parentKey.
	 */
	public LinkMeta(SymmetricKey ownName, SymmetricKey parentKey) {
		link = new WrappedKey(parentKey, ownName);
	}
	@Override public final SymmetricKey getOwnKey() {
		throw new SilentRuntimeException();
	}
	@Override public final SymmetricKey getParentKey() {
		throw new SilentRuntimeException();
	}
	@Override public final SymmetricKey resolveChild(MelveNex child, SymmetricKey parentPower) {
		// Link a new key derived from parentPower to the child's files key
		SymmetricKey newKey = parentPower.rotate();
		// Any previous link is replaced. Unwrapping with the child's files key now yields newKey,
		// which is also returned to the caller.
		link = new WrappedKey(child.getFilesKey(), newKey);
		return newKey;
	}
	@Override public final void setKeys(SymmetricKey powerKey, SymmetricKey metaKey) {
		link = new WrappedKey(metaKey, powerKey);
	}
	@Override public final void verifyParent(SymmetricKey expected, MetaBase parentMeta) throws WrappedCacheException {
		// parentMeta must be a MelveNex. Both a mismatch and an unwrap failure become
		// WrappedCacheException.
		MelveNex inner = (MelveNex) parentMeta;
		try {
			// An unwrap that succeeds but yields a key other than expected is reported the same
			// way as a failed unwrap.
			SymmetricKey parentKey = link.unwrap(inner.getFilesKey());
			if(!expected.equals(parentKey))
				throw new WrappedCacheException("Parent files key is not properly linked to file key");
		} catch (CryptoException e) {
			throw new WrappedCacheException(e);
		}
	}
	@Override public final synchronized void loadFrom(Element e, MetaBase metaKey) throws ConnectionError, SerializationException {
		SymmetricKey parentKey = ((MelveNex) metaKey).getFilesKey();
		try {
			// A missing files key gives a ConnectionError with no cause. MessageException and
			// CryptoException from the unwrap or the key path are wrapped with their cause.
			if(parentKey == null)
				throw new ConnectionError(e);
			e.getKeyPath(link.unwrap(parentKey));
		} catch (MessageException x) {
			throw new ConnectionError(e, x);
		} catch (CryptoException x) {
			throw new ConnectionError(e, x);
		}
	}

	@Override public final void setParent(SymmetricKey parentKey, MetaBase otherMeta) {
		// Builds the same shape that verifyParent checks: parentKey wrapped under the other meta's
		// files key.
		link = new WrappedKey(((MelveNex) otherMeta).getFilesKey(), parentKey);
	}
	@Override public final int readFields(ByteBuffer buff) {
		int g = super.readFields(buff);
		byte totalFields = buff.get();
		for(int i = 0; i < totalFields; i++) {
			int keyId = Serializer.readFieldHeader(buff);
			int fieldCode = buff.getInt();
			int startPos = buff.position();
			switch(fieldCode) {
			case 1029640241:
				this.link = WrappedKey.deserialize(buff);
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
		int encodingStart = beginFieldGroup(buff);		
		// link is null after the no-argument constructor until a key is set, and an empty group is
		// written then.
		if(link != null) {
			totalFields++;
			int fieldStart = writeHeaderPlaceholder(buff, 1029640241);
			link.serialize(buff);
			patchLength(buff, fieldStart);
		}
		writeFieldGroup(buff, totalFields, encodingStart, base);
		return base + 1;
	}
}
