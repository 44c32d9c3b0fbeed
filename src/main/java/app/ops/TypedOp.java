/*
 * Operation with type code 3 that appends one caller-chosen type byte after the base header;
 * RegisterOp and RegisterAccountOp build on it. The stored typeCode byte is separate from
 * getTypeCode, which only selects the class during deserialization.
 */
package app.ops;

import app.lock.request.Signature2;
import blobs.Piece;
import java.nio.ByteBuffer;

public class TypedOp extends Operation {

	public TypedOp(ByteBuffer buf) { super(buf); }
	public TypedOp(Piece header, byte type, Signature2 proofs) { 
		super(header, proofs); this.typeCode = type;
	}

	/**
	 * RegisterOp overrides this to return true.
	 */
	public boolean isRegistration() { return false; }
	@Override
	protected byte getTypeCode() { return 3; }
	@Override
	public String toString() { return "New type "+this.typeCode+" for "+super.toString(); }

	private byte typeCode;
	
	@Override
	protected void readHeader(ByteBuffer buf) {
		super.readHeader(buf);
		this.typeCode = buf.get();
	}
	
	@Override
	protected void writeHeader(ByteBuffer buf) {
		super.writeHeader(buf);
		buf.put(this.typeCode);
	}
	
}
