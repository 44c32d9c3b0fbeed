/*
 * SessionSnapshot captures a session id, a last-seen time, a level and an active flag under type
 * id 2963. The full constructor fills these directly. writeFields always emits all four as tagged
 * entries and readFields restores them by id, so the written count is four.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class SessionSnapshot extends AbstractMessage {

	public SessionSnapshot() {
	}

	/**
	 * Through this constructor level stays within -128..127. readFields accepts any int for it.
	 */
	public SessionSnapshot(long sessionId, byte level, long lastSeen,
			boolean active) {
		super(true);
		this.sessionId = sessionId;
		this.level = level;
		this.lastSeen = lastSeen;
		this.active = active;
	}

	@Override
	public final short getTypeId() {
		return 2963;
	}

	private long sessionId, lastSeen;
	/**
	 * level is encoded with writeInt and readInt, never as a byte.
	 */
	private int level;
	private boolean active;

	@Override
	public final int readFields(ByteBuffer buff) {
		// The superclass must consume its part of the buffer first, leaving the position at the
		// count byte.
		int index = super.readFields(buff);
		byte fieldCount = buff.get();
		for (int i = 0; i < fieldCount; i++) {
			int extLen = Serializer.readFieldLength(buff);
			final int field = buff.getInt();
			int mark = buff.position();
			switch (field) {
			case -504964392: // active
				active = Serializer.readBoolean(buff);
				break;
			case 1177533677: // level
				level = Serializer.readInt(buff);
				break;
			case 3530753: // lastSeen
				lastSeen = Serializer.readLong(buff);
				break;
			case 3599307: // sessionId
				sessionId = Serializer.readLong(buff);
				break;
			default:
				addExtraField(buff, extLen, field, index);
			}
			readExtraField(buff, mark, extLen, field);
		}
		return index + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buff) {
		int index = super.writeFields(buff);
		byte fieldCount = 0;
		int mark = writeLengthPlaceholder(buff);
		final int len1 = writeHeaderPlaceholder(buff, -504964392);
		Serializer.writeBoolean(active, buff);
		patchLength(buff, len1);
		fieldCount++;
		final int len2 = writeHeaderPlaceholder(buff, 1177533677);
		// Swapping writeInt for writeByte here would break readFields, which reads level with
		// readInt.
		Serializer.writeInt(level, buff);
		patchLength(buff, len2);
		fieldCount++;
		final int len3 = writeHeaderPlaceholder(buff, 3530753);
		Serializer.writeLong(lastSeen, buff);
		patchLength(buff, len3);
		fieldCount++;
		final int len4 = writeHeaderPlaceholder(buff, 3599307);
		Serializer.writeLong(sessionId, buff);
		patchLength(buff, len4);
		fieldCount++;
		writeFieldGroup(buff, fieldCount, mark, index);
		// Returns the superclass index plus one, the same value readFields returns.
		return index + 1;
	}

}
