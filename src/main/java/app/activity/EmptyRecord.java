package app.activity;

import app.lock.request.Signature2;

/**
 * The owner's signature for a request on an element that needs no listing.
 */
public final class EmptyRecord extends Record {

	public EmptyRecord() {
	}

	public EmptyRecord(Signature2 owner) {
		super(owner);
	}

	@Override
	public final short getTypeId() {
		return 79;
	}
}
