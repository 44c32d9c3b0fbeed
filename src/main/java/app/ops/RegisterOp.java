/*
 * Registration with type code 2, built from a blob id, an index digest and proofs; the header
 * Piece takes its key from the proof signer. Its header adds, after the TypedOp fields, a flag
 * byte of 1 or 0 and, when the flag is 1, a DeleterList. isRegistration is fixed to true.
 */
package app.ops;

import app.lock.request.Signature2;
import blobs.BlobId;
import blobs.Piece;
import java.nio.ByteBuffer;

public class RegisterOp extends TypedOp {

	public RegisterOp(ByteBuffer buf) { super(buf); }
	
	public RegisterOp(Piece header, DeleterList deleterlist, byte type, Signature2 proofs) {
		this(header.getBlobId(), header.getTag().getIndex(), deleterlist, type, proofs);
		// The header is rebuilt from the signer, not from the tag hash passed in, so this checks
		// that the two agree.
		assert(proofs.getSigner().equals(header.getTag().getTxHash()));
	}
	
	public RegisterOp(BlobId blobId, Digest23 index, DeleterList deleterlist, byte type, Signature2 proofs) {
		// proofs is used before the null assertion below, so a null proofs fails here first.
		super(new Piece(blobId, proofs.getSigner(), index), type, proofs);
		assert(proofs.getPrimary() != null) : proofs;
		this.deleters = deleterlist;
	}
		
	@Override
	public final boolean isRegistration() { return true; }
	@Override
	protected byte getTypeCode() { return 2; }
	@Override
	public String toString() { return "Register "+super.toString(); }

	private DeleterList deleters;
	
	@Override
	protected void readHeader(ByteBuffer buf) {
		super.readHeader(buf);
		// Any byte other than 1 counts as no deleter list and leaves deleters null, while
		// writeHeader only emits 0 or 1.
		boolean hasdeleters = buf.get() == (byte)1;
		if (hasdeleters) {
			this.deleters = DeleterList.read(buf);
		}
	}
	
	@Override
	protected void writeHeader(ByteBuffer buf) {
		super.writeHeader(buf);
		if (this.deleters == null) {
			buf.put((byte) 0);
		} else {
			buf.put((byte) 1);
			this.deleters.write(buf);
		}
	}
	
}
