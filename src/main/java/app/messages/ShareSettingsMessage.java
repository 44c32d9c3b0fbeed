/*
 * A transaction, type id 212, that carries two optional fields, a text record and a contact set
 * payload, each stored under its own header tag. writeFields writes a header only for each
 * non-null field and counts them. readFields restores fields by tag and passes any other header to
 * the extra-field handling.
 */
package app.messages;

import app.access.TextRecord;
import app.codec2.Serializer;
import app.entity2.SecureElement;
import app.lock.BaseMessage;
import app.queue.Transaction;
import app.transaction.LockSet;
import serialization.ObjectSerializer;
import message2.ContactSetRecord;

import java.nio.ByteBuffer;

/**
 * Merges a text record into the secure element at lock set entry 0. The optional payload is
 * returned as this transaction's pre-commit hook.
 */
public final class ShareSettingsMessage extends Transaction {

	private TextRecord text;
	private ContactSetRecord payload;

	@Override
	protected final void applyTransition(LockSet set) {
		SecureElement secure = (SecureElement) set.getEntries()[0];
		// setScope receives text as it was read; if no text header was present, it receives null.
		secure.setScope(text);
	}

	@Override
	protected final BaseMessage getPreCommitHook() {
		return payload;
	}

	@Override
	public final short getTypeId() {
		return 212;
	}

	@Override
	public final int readFields(ByteBuffer slab) {
		int offset = super.readFields(slab);
		byte headersCount = slab.get();
		for (int index = 0; index < headersCount; ++index) {
			int typeId = Serializer.readKey(slab);
			int headerTag = slab.getInt();
			int startOffset = slab.position();
			// These tags must match the ones written in writeFields. Unknown tags fall through
			// to addExtraField.
			switch (headerTag) {
			case -1420601579:
				payload = (ContactSetRecord) ObjectSerializer.readObject(slab);
				break;
			case 1331805594:
				text = TextRecord.read(slab);
				break;
			default:
				addExtraField(slab, typeId, headerTag, offset);
				break;
			}
			readExtraField(slab, startOffset, typeId, headerTag);
		}

		return offset + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		// Counts only the headers actually written: 0 when both fields are null, 2 when both are
		// set.
		byte scalarCount = (byte) 0;
		int currentOffset = super.writeFields(buf);
		int count = writeLengthPlaceholder(buf);
		if (payload != null) {
			scalarCount = (byte) (scalarCount + 1);
			// The body is written after a header placeholder and its length is patched afterwards,
			// so the recorded length covers exactly what toBytes wrote.
			int cachedSize = writeHeaderPlaceholder(buf, -1420601579);
			payload.toBytes(buf);
			patchLength(buf, cachedSize);
		}
		if (text != null) {
			scalarCount = (byte) (scalarCount + 1);
			int lengthSlot = writeHeaderPlaceholder(buf, 1331805594);
			text.toBytes(buf);
			patchLength(buf, lengthSlot);
		}

		writeFieldGroup(buf, scalarCount, count, currentOffset);
		return currentOffset + 1;
	}
}
