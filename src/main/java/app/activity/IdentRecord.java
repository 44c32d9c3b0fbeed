package app.activity;

import app.lock.request.Signature2;

/**
 * The signature of the session that acts, with nothing more.
 */
public final class IdentRecord extends Record {

	public IdentRecord() {
	}

	public IdentRecord(Signature2 owner) {
		super(owner);
	}

	@Override
	public final short getTypeId() {
		return 70;
	}
}
