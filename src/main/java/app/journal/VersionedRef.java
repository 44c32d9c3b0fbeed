/*
 * Carries a node key, a symmetric key and a version as a serializable message. The version field
 * is always written, and node and keyRef are written only when non-null. Readers match fields by
 * code, so write order does not matter.
 */
package app.journal;

import app.access.ElementKey;
import app.serial.reader.BaseMessage;
import app.codec2.Serializer;
import app.security.SymmetricKey;

import java.nio.ByteBuffer;

public final class VersionedRef extends BaseMessage
{
	ElementKey node;
	
	SymmetricKey keyRef;
	
	private long version;
	
	@Override
	public final Object clone() {
		// Copies the three field references into a new instance and shares the referenced key
		// objects.
		return new VersionedRef(this.node, this.keyRef, this.version);
	}
	
	private VersionedRef(ElementKey node, SymmetricKey keyRef, long version) {
		this.node = node;
		this.keyRef = keyRef;
		this.version = version;
	}
	
	
	public final long getVersion() {
		return this.version;
	}
	
	@Override
	final public short getTypeId() {
		return 21;
	}
		
	public VersionedRef() 
	{
	}
	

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
				case 106079:
					this.node = ElementKey.read(buf);
				break;
				case 1598288350:
					this.keyRef = SymmetricKey.deserialize(buf);
					break;
				case 146077038:
					this.version = Serializer.readLong(buf);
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
	final public int writeFields(ByteBuffer buf) {
		int fieldCount = super.writeFields(buf);
		byte pos = 0;
		int secInitialPosition  = writeLengthPlaceholder(buf);
		
		if (this.keyRef != null) {
			pos++;
			int loc = writeHeaderPlaceholder(buf, 1598288350);
			this.keyRef.writeTo(buf);
			patchLength(buf, loc);
		}
		
		if (this.node != null) {
			pos++;
			int loc = writeHeaderPlaceholder(buf, 106079);
			this.node.write(buf);
			patchLength(buf, loc);
		}
			
		// The version is a primitive and has no null case, so pos always ends between 1 and 3.
		pos++;		
		int loc = writeHeaderPlaceholder(buf, 146077038);
		Serializer.writeLong(this.version, buf);
		patchLength(buf, loc);
			
		writeFieldGroup(buf, pos, secInitialPosition, fieldCount);
		return ++fieldCount;
	}
	
	
}
