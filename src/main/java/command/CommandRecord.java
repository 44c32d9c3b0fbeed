/*
 * A release transaction of type 159. It adds a single-target filter over CodeSets.releaseSet to
 * the stages its parent builds. It reports itself as neither retryable nor settled and asks for no
 * privilege levels. It starts from a ProfileRecord built on the session's group-room transport. It
 * has no wire fields of its own, so reading hands every field to extra-field handling and writing
 * emits an empty field group after the parent's fields.
 */
package command;

import app.access.CodeSets;
import app.access.Privilege;
import app.activity.ProfileRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.entity.Element;
import app.lock.rule.TargetFinder;
import app.policy.SingleTargetFilter;
import transaction.ReleaseTransaction;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class CommandRecord extends ReleaseTransaction {

	@Override
	protected final boolean isRetryable() {
		return false;
	}

	@Override
	protected final boolean isSettled() {
		return false;
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> ex) {
		super.addStages(ex);
		// The filter is appended after super.addStages, so it runs after every stage the parent
		// adds.
		ex.add(new SingleTargetFilter(this.node, CodeSets.releaseSet));
	}

	@Override
	protected final Privilege[] toLevels(Element[] elements) {
		return new Privilege[0];
	}

	@Override
	protected final Record readFirst(Element[] elements) {
		return new ProfileRecord(session.getGroupRoom().getTransport());
	}

	@Override
	public final short getTypeId() {
		return 159;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();
			addExtraField(buffer, fieldType, fieldHash, size);
			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		final int n = super.writeFields(buffer);
		final int m = writeLengthPlaceholder(buffer);

		writeFieldGroup(buffer, (byte) 0, m, n);

		return 1 + n;
	}
}
