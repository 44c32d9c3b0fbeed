package app.activity;

import app.lock.request.Signature2;

/**
 * The signature of an entry list that a folder is opened with.
 */
public final class PlainRecord extends ComplexRecord {

	public PlainRecord() {
	}

	public PlainRecord(Signature2 owner) {
		super(owner, null);
	}

	@Override
	public final short getTypeId() {
		return 72;
	}
}
