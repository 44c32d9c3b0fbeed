package app.activity;

import app.entity2.EncryptedFolder;

/**
 * A request on a public folder: it names the folder, which anyone may open.
 */
public final class EntryRecordB extends ComplexRecord {

	public EntryRecordB() {
	}

	public EntryRecordB(EncryptedFolder folder) {
		super(null, folder.getKeyPair());
	}

	@Override
	public final short getTypeId() {
		return 73;
	}
}
