/*
 * Registration with type code 1 that also carries a coinbase blob and an upload token. Its header
 * is the RegisterOp layout (piece, type byte, optional deleter list) followed by the blob and then
 * the token. The public constructor takes the blob id and the tag index from the given piece, and
 * the header is rebuilt with the proof signer.
 */
package app.ops;

import app.lock.request.Signature2;
import blobs.Blob;
import blobs.BlobId;
import blobs.Piece;
import upload.UploadToken;
import java.nio.ByteBuffer;

public class RegisterAccountOp extends RegisterOp {

	public RegisterAccountOp(ByteBuffer buf) {
		super(buf);
	}

	public RegisterAccountOp(Piece tx, UploadToken account, Blob coinbase, DeleterList deleterlist, byte type, Signature2 proofs) {
		this(tx.getBlobId(), coinbase, account, tx.getTag().getIndex(), deleterlist, type, proofs);
		// The rebuilt header uses the proof signer, so this asserts that the signer equals the tag
		// hash of the piece passed in.
		assert(proofs.getSigner().equals(tx.getTag().getTxHash()));
	}

	private RegisterAccountOp(BlobId blobId, Blob coinbase, UploadToken account, Digest23 tag, DeleterList deleterlist, byte type, Signature2 proofs) {
		super(blobId, tag, deleterlist, type, proofs);
		this.target = coinbase;
		// A null account becomes UploadToken.EMPTY, so writeHeader always has a token to write.
		this.account = account == null ? UploadToken.EMPTY : account;
		assert(this.target != null);
	}
	
	private Blob target;
	private UploadToken account;
	
	@Override
	protected final byte getTypeCode() { return 1; }
	
	@Override
	protected final void readHeader(ByteBuffer buf) {
		super.readHeader(buf);
		this.target = Blob.read(buf);
		this.account = UploadToken.read(buf);
	}
	
	@Override
	protected final void writeHeader(ByteBuffer buf) {
		super.writeHeader(buf);
		this.target.writeTo(buf);
		this.account.write(buf);
	}
	
}
