package app.access2;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

/**
 * One holder's right on a folder: whether it may read and write, and the folder's key encrypted
 * for the holder's public key.
 */
public final class ClearanceEntry extends BaseMessage {

	public ElementKey owner;
	public boolean readable;
	public boolean writable;
	public EncryptedPayload keyInfo;

	public ClearanceEntry() {}

	public ClearanceEntry(ElementKey owner, PublicKey holderKey, SymmetricKey folderKey,
			boolean readable, boolean writable) {
		this.owner = owner;
		this.keyInfo = new EncryptedPayload(holderKey, folderKey);
		this.readable = readable;
		this.writable = writable;
	}

	public final ElementKey getOwner() {
		return owner;
	}

	public final boolean getReadable() {
		return readable;
	}

	public final boolean getWritable() {
		return writable;
	}

	/** The folder's key, opened with the holder's private key. */
	public final SymmetricKey deriveKey(PrivateKey key) throws CryptoException {
		return keyInfo.decrypt(key);
	}

	@Override
	public final short getTypeId() {
		return 39;
	}

	@Override
	public final int readFields(ByteBuffer buf) {
		int fieldCount = super.readFields(buf);
		byte pos = buf.get();
		for (int i = 0; i < pos; i++) {
			int fieldLength = Serializer.readFieldLength(buf);
			int code = buf.getInt();
			int mark = buf.position();
			switch (code) {
				case 106164915:
					this.owner = ElementKey.read(buf);
					break;
				case -867159056:
					this.readable = Serializer.readBoolean(buf);
					break;
				case -1846586464:
					this.writable = Serializer.readBoolean(buf);
					break;
				case -815779923:
					this.keyInfo = EncryptedPayload.decode(buf);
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
	public final int writeFields(ByteBuffer buf) {
		int initialPosition = super.writeFields(buf);
		int groupPosition = writeLengthPlaceholder(buf);
		// The two flags are primitives, so they are always written.
		byte pos = 2;
		int loc = writeHeaderPlaceholder(buf, -867159056);
		Serializer.writeBoolean(this.readable, buf);
		patchLength(buf, loc);
		loc = writeHeaderPlaceholder(buf, -1846586464);
		Serializer.writeBoolean(this.writable, buf);
		patchLength(buf, loc);
		if (this.owner != null) {
			pos++;
			loc = writeHeaderPlaceholder(buf, 106164915);
			this.owner.write(buf);
			patchLength(buf, loc);
		}
		if (this.keyInfo != null) {
			pos++;
			loc = writeHeaderPlaceholder(buf, -815779923);
			this.keyInfo.writeTo(buf);
			patchLength(buf, loc);
		}
		writeFieldGroup(buf, pos, groupPosition, initialPosition);
		return ++initialPosition;
	}

	@Override
	public String toString() {
		return "ClearanceEntry " + owner + (readable ? " r" : "") + (writable ? " w" : "");
	}
}
