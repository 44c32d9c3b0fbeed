package app.access2;

import protocol.InvalidFileNameException;
import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.SessionView;
import app.entity2.EncryptedFolder;
import app.melvenex.FileMeta;
import app.security.SymmetricKey;
import codec.ServerClock;
import group.GroupSummary;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Random;

/**
 * The folder a group shares (message type 7, keys of type 76). It knows the group it belongs to.
 */
public class FolderElement extends EncryptedFolder {
	private static final Random KEYS = new SecureRandom();
	private static final int GROUP_FIELD = 98629247;

	private ElementKey group;

	public FolderElement() {
	}

	/**
	 * A new folder in the space of the group's owner, keyed with the key that the folder, the group
	 * and its members share.
	 */
	public FolderElement(PrivateKey state, GroupSummary channel, SymmetricKey key, SessionView session)
			throws InvalidFileNameException {
		super(new ElementKey(channel.getOwner().getClusterValue(), KEYS.nextInt() & Integer.MAX_VALUE, (byte) 76),
				channel.getOwner(), ServerClock.currentTime(), session);
		initKeyCache(key);
		// Its meta record hands out the shared key until a key of its own is put in (fetchRecord).
		handler = new FileMeta(key, SymmetricKey.createDefault(), key);
	}

	/** The folder's key record. */
	public final FileMeta fetchRecord() {
		return (FileMeta) getMelveNex();
	}

	/** Links the folder to the group it belongs to. */
	public final void setParent(ElementKey group) {
		this.group = group;
	}

	/** The group the folder belongs to; null once unlinked. */
	public final ElementKey hasCryptoKey() {
		return group;
	}

	/** Leaves the group, as when its invitation is declined. */
	public final void unlinkSelf() {
		this.group = null;
	}

	@Override
	public final short getTypeId() {
		return 7;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int basesize = super.readFields(buffer);
		byte count = buffer.get();
		for (int i = 0; i < count; i++) {
			int length = Serializer.readFieldLength(buffer);
			int field = buffer.getInt();
			int start = buffer.position();
			if (field == GROUP_FIELD) {
				group = ElementKey.read(buffer);
			} else {
				addExtraField(buffer, length, field, basesize);
			}
			readExtraField(buffer, start, length, field);
		}
		return 1 + basesize;
	}

	@Override
	public final int computeLength(ByteBuffer head, ByteBuffer buffer) {
		int basesize = super.computeLength(head, buffer);
		int start = writeLengthPlaceholder(head);
		int startEx = writeLengthPlaceholder(buffer);
		byte count = 0;
		if (group != null) {
			count++;
			int index = writeHeaderPlaceholder(head, GROUP_FIELD);
			group.write(head);
			patchLength(head, index);
		}
		writeFieldGroup(head, count, start, basesize);
		writeField(buffer, (byte) 0, startEx, basesize);
		return 1 + basesize;
	}
}
