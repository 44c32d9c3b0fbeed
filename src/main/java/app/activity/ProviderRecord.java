package app.activity;

import app.entity2.SecureElement;

/**
 * A request on a user element whose listing is empty: it names the element.
 */
public final class ProviderRecord extends ComplexRecord {

	public ProviderRecord() {
	}

	public ProviderRecord(SecureElement element) {
		super(null, element.getKeyPair());
	}

	@Override
	public final short getTypeId() {
		return 74;
	}
}
