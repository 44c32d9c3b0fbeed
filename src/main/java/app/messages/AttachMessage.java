/*
 * A non-retryable transaction, type id 155, that sets a secret on a group room and aborts if the
 * room already has one. Apart from the parent's fields, it writes a header group with a count of
 * zero. Any headers found when reading are kept as extra fields.
 */
package app.messages;

import app.access.LoginName;
import app.codec2.Serializer;
import app.fault.AbortException;
import app.metadata.PasswordVerifier;
import app.queue.Transaction;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.nio.ByteBuffer;

/**
 * Stores a secret on the room at lock set entry 0, at most once. None of its fields are written by
 * writeFields.
 */
public final class AttachMessage extends Transaction {
	private LoginName target;
	private String folderName;
	private PasswordVerifier options;

	@Override
	protected final boolean isRetryable() {
		return false;
	}

	@Override
	protected final boolean shouldWrapFailure() {
		return true;
	}

	@Override
	protected final void applyTransition(LockSet set) throws AbortException {
		// The caller must have placed a GroupRoom at entry 0; any other type fails the cast with
		// ClassCastException.
		GroupRoom file = (GroupRoom) set.getEntries()[0];
		if (file.getSecret() != null)
			throw new AbortException();
		else {
			file.setSecret(target, folderName, options);
			// folderName is cleared once it has been handed to setSecret, so applying the same
			// instance again would pass null.
			folderName = null;
		}
	}

	@Override
	public final short getTypeId() {
		return 155;
	}

	@Override
	public final int readFields(ByteBuffer slab) {
		int meta$ = super.readFields(slab);
		// Each header is a key, an int tag and a body; this class reads no tags itself, so every
		// header goes to addExtraField.
		byte headerCount$ = slab.get();
		for (int i$ = 0; i$ < headerCount$; ++i$) {
			int key$ = Serializer.readKey(slab);
			int tag$ = slab.getInt();
			int anchor$ = slab.position();
			addExtraField(slab, key$, tag$, meta$);
			readExtraField(slab, anchor$, key$, tag$);
		}

		// Returns the parent's result plus one, the same convention writeFields follows.
		return meta$ + 1;
	}

	@Override
	public final int writeFields(ByteBuffer target) {
		int initialPosition$ = super.writeFields(target);
		byte number$ = (byte) 0;
		int remaining$ = writeLengthPlaceholder(target);
		// The group is closed with a count of zero, using the position returned by
		// writeLengthPlaceholder.
		writeFieldGroup(target, number$, remaining$, initialPosition$);
		return initialPosition$ + 1;
	}
}
