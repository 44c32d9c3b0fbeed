/*
 * A folder element carrying a FavoriteCounter, serialized as one tagged field after the base
 * folder fields. The public constructor builds a top folder of key type 16 with an empty counter;
 * createChild builds child folders of key type 17 that leave the counter null; the no-argument
 * constructor leaves it null until readFields fills it. computeLength and readFields must agree on
 * the field tag and layout.
 */
package app.entity2;

import errors.ElementException;
import app.access.AccessLevel;
import app.access.FileName;
import codec.ServerClock;
import app.codec2.Serializer;
import app.conflict.ItemConflictException;
import app.state.SubsetFilter;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import protocol.InvalidFileNameException;

public final class Favorites extends EncryptedFolder {

	private FavoriteCounter favoriteCounts;

	@Override
	public final EncryptedFolder copyWithCache() {
		Favorites copy = (Favorites) super.copyWithCache();
		// Only a non-null counter is copied over; otherwise the copy keeps what
		// super.copyWithCache gave it.
		if (favoriteCounts != null)
			copy.favoriteCounts = this.favoriteCounts.copy();
		return copy;
	}

	public Favorites(SecureElement co)
			throws InvalidFileNameException, ItemConflictException {
		super(co.keyForType((byte) 16), co,
				new FileName("Favorites"), ServerClock.currentTime(), false);
		this.favoriteCounts = new FavoriteCounter();
	}

	private Favorites(Favorites co, FileName name, long revision,
			boolean pipeline) throws ItemConflictException {
		super(co.keyForType((byte) 17), co, name,
				revision, pipeline);
	}

	@Override
	public final EncryptedFolder createChild(FileName refKey, SubsetFilter fromState, boolean onBehalfOf, LockSet userKeys)
			throws ItemConflictException {
		return new Favorites(this, refKey,
				fromState.getRevision(), onBehalfOf);
	}

	public final FavoriteCounter getFavoriteCounts() {
		return favoriteCounts;
	}

	@Override
	public final byte[] getChildTypes() {
		return new byte[] { 17 };
	}

	@Override
	public final AccessLevel getAccessLevel() throws ElementException {
		AccessLevel base = super.getAccessLevel();
		// OWNER access is narrowed to FAVORITES; every other level passes through unchanged.
		if (base == AccessLevel.OWNER)
			base = AccessLevel.FAVORITES;
		return base;
	}

	@Override
	public final boolean shouldCache() {
		return false;
	}

	@Override
	public final short getTypeId() {
		return 15;
	}

	/**
	 * Leaves favoriteCounts null until readFields reads it.
	 */
	public Favorites() {
	}

	@Override
	public final int readFields(final ByteBuffer buffer) {
		int basesize = super.readFields(buffer);
		byte c = buffer.get();
		// Each field is a length, a tag int and its data; an unmatched tag goes to addExtraField,
		// and readExtraField runs after every field with its start position and length.
		for (int unused = 0; unused < c; unused++) {
			int tmpLen = Serializer.readFieldLength(buffer);
			int fin = buffer.getInt();
			int startPos = buffer.position();
			switch (fin) {
			case 100346066:
				favoriteCounts = FavoriteCounter.read(buffer);
				break;
			default:
				addExtraField(buffer, tmpLen, fin, basesize);
			}
			readExtraField(buffer, startPos, tmpLen, fin);
		}
		return 1 + basesize;
	}

	@Override
	public final int computeLength(ByteBuffer head, ByteBuffer buffer) {
		int basesize = super.computeLength(head, buffer);
		int start = writeLengthPlaceholder(head);
		int startEx = writeLengthPlaceholder(buffer);
		byte count = 0;
		if (this.favoriteCounts != null) {
			count++;
			// Writes the tag header and counter bytes, then patches the header's length from the
			// bytes written.
			int index = writeHeaderPlaceholder(head, 100346066);
			this.favoriteCounts.writeTo(head);
			patchLength(head, index);
		}
		byte countExtra = 0;
		// The head holds at most one field, the counter, while the extra buffer always gets a
		// count of zero.
		writeFieldGroup(head, count, start, basesize);
		writeField(buffer, countExtra, startEx, basesize);
		return 1 + basesize;
	}
}
