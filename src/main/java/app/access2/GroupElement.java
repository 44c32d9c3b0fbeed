package app.access2;

import app.access.ElementKey;
import app.entity2.EncryptedFolder;
import app.serial.reader.EncryptedMessage;
import app.security.SymmetricKey;

/**
 * A group (message type 40, keys of type 70): it lives beside the group's shared folder and holds
 * the all-members group, the roles and the clearance lists in its slots.
 */
public class GroupElement extends EncryptedFolder {

	public GroupElement() {
	}

	/** A new group for the folder, keyed with the key that the folder and the group share. */
	public GroupElement(FolderElement folder, long created, SymmetricKey key) {
		super(folder.keyForType((byte) 70), folder.getOwner(), created, folder.getSession());
		initKeyCache(key);
		// Encrypted under the group key itself, so a member removal's rotated key succeeds it.
		this.key = key;
	}

	/** The folder the group belongs to: the space its elements are keyed in. */
	public final ElementKey fetchRecord() {
		return getUser();
	}

	/** The holder of the group's key: the group element itself takes a rotated group key. */
	public final EncryptedMessage hasCryptoKey() {
		return this;
	}

	@Override
	public final short getTypeId() {
		return 40;
	}
}
