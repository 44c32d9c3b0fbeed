package app.activity;

import app.entity2.EncryptedFolder;

/**
 * A request on a password folder: it names the folder, whose password opens it.
 */
public final class EntryRecordA extends ComplexRecord {

	public EntryRecordA() {
	}

	public EntryRecordA(EncryptedFolder folder) {
		super(null, folder.getKeyPair());
	}

	@Override
	public final short getTypeId() {
		return 77;
	}
}
