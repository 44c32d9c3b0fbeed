package app.activity;

import app.lock.request.Signature2;

/**
 * A record that carries only its owner's signature.
 */
public final class MarkerRecord extends Record {

	public MarkerRecord() {
	}

	public MarkerRecord(Signature2 owner) {
		super(owner);
	}

	@Override
	public final short getTypeId() {
		return 75;
	}
}
