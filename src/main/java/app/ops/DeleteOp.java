/*
 * Delete operation that adds nothing to the shared header and signatures and is written under type
 * code 4. Operation.deserialize sends code 4 here, and both header hooks only call the base
 * layout.
 */
package app.ops;

import app.lock.request.Signature2;
import blobs.Piece;
import java.nio.ByteBuffer;

public class DeleteOp extends Operation {

	public DeleteOp(ByteBuffer buf) { super(buf); }
	/**
	 * With a null signature no proofs are set, so getKey returns null until setProofs is called.
	 */
	public DeleteOp(Piece header) { super(header, null); }
	@Override
	public final void setProofs(Signature2 sig) { super.setProofs(sig); }

	public DeleteOp(Piece header, Signature2 sig) {
		super(header, sig);
		assert(sig != null);
	}
	
	@Override
	protected final byte getTypeCode() { return 4; }
	@Override
	public String toString() { return "Delete "+super.toString(); }
	
	@Override
	protected final void readHeader(ByteBuffer buf) {
		super.readHeader(buf);
	}

	@Override
	protected final void writeHeader(ByteBuffer buf) {
		super.writeHeader(buf);
	}
	
}
