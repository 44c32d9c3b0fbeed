/*
 * Abstract base for signed operations, holding a header Piece and a primary and a secondary
 * signature. The wire layout is a type code, the primary signature, the header, then the secondary
 * signature. Subclasses supply the type code and extend readHeader and writeHeader, each calling
 * super first so base bytes come before their own. deserialize peeks at the code to pick a
 * subclass, whose buffer constructor reads it again and checks it.
 */
package app.ops;

import app.access.ElementKey;
import app.common.PartitionKeyed;
import app.lock.request.Signature2;
import blobs.Piece;
import java.nio.ByteBuffer;

public abstract class Operation implements PartitionKeyed {

	public Operation(Piece header, Signature2 proofs) {
		this.header = header;
		setProofs(proofs);
	}
	
	/**
	 * readHeader overrides run inside this constructor, before any subclass constructor body, so
	 * subclass fields that they fill must have no field initializers, or those would overwrite the
	 * values just read.
	 */
	public Operation(ByteBuffer buf) {
		byte typeCode = buf.get();
		assert(typeCode == getTypeCode());
		this.primary = Signature2.read(buf);
		readHeader(buf);
		this.secondary = Signature2.read(buf);
	}
	
	protected void setProofs(Signature2 proofs) {
		if (proofs != null) {
			// primary and secondary then refer to the same copy, so write emits the same signature
			// twice around the header.
			assert(proofs.getPrimary() != null);
			this.primary = proofs.copy();
			this.secondary = this.primary;
		}
	}
	
	protected void readHeader(ByteBuffer buf) {
		this.header = Piece.read(buf);
	}

	public static Operation deserialize(ByteBuffer buf) {
		// peek at the type code without consuming it
		byte typecode = buf.get(buf.position());

		switch (typecode) {
		case 1:
			return new RegisterAccountOp(buf);
		case 2:
			return new RegisterOp(buf);
		case 3:
			return new TypedOp(buf);
		case 4:
			return new DeleteOp(buf);
		default:
			throw new RuntimeException("type: "+typecode);
		}
	}
	
	private Piece header;
	public final Piece getHeader() { return header; }

	@Override
	public final short getPartitionKey() { return header.getPartitionKey(); }
	
	private Signature2 primary;
	private Signature2 secondary;
	/**
	 * The key is the signer of the secondary signature, or null when no proofs were set.
	 */
	public final ElementKey getKey() { return secondary == null ? null : secondary.getSigner(); }

	protected abstract byte getTypeCode();
	@Override
	public String toString() { return header.toString(); }
	
	public final void write(ByteBuffer buf) {
		buf.put(getTypeCode());
		primary.write(buf);
		writeHeader(buf);
		secondary.write(buf);
	}

	protected void writeHeader(ByteBuffer buf) {
		header.writeTo(buf);
	}
	
}
