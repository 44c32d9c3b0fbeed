package app.activity;

import app.lock.request.Signature2;

/**
 * The signature of the profile that a command acts for.
 */
public final class ProfileRecord extends Record {

	public ProfileRecord() {
	}

	public ProfileRecord(Signature2 profile) {
		super(profile);
	}

	@Override
	public final short getTypeId() {
		return 76;
	}
}
