/*
 * Encodes a client profile: a serial number, nickname, region, token, host and port, as tagged
 * blocks after the parent's fields. One constructor fills every field for sending; the no-argument
 * one leaves them for readFields. writeFields always writes port and serial and writes each of the
 * four strings only when non-null, so 2 to 6 blocks result; readFields matches blocks by tag in
 * any order.
 */
package app.message;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

public final class ProfilePacket extends AbstractMessage {

	private long serial;
	private String nickname;
	private String region;
	private String token;
	private String host;
	private int port;

	/**
	 * Parameters map onto differently named fields: deviceId becomes serial, nick nickname,
	 * regionName region, jwt token and server host.
	 */
	public ProfilePacket(long deviceId, String nick, String regionName, String jwt, String server, int port) {
		super(true, (byte) 0);
		this.serial = deviceId;
		this.nickname = nick;
		this.region = regionName;
		this.token = jwt;
		this.host = server;
		this.port = port;
	}

	@Override
	public final short getTypeId() {
		return 2976;
	}

	/**
	 * Leaves all fields at their defaults, so the strings stay null until readFields sets them.
	 */
	public ProfilePacket() {
	}

	@Override
	public final int readFields(ByteBuffer in) {
		final int index = super.readFields(in);

		final int fieldAmount = in.get();
		for (int i = 0; i < fieldAmount; i++) {
			final int type = Serializer.readFieldType(in);
			final int tag = in.getInt();
			// Position where the value begins, passed to readExtraField after each field.
			final int offset = in.position();
			switch (tag) {
				case 1812004436: {
					region = Serializer.readString(in);
					break;
				}
				case -1443801150: {
					// port is read with the same tag that other classes use for a different int;
					// only this class's own switch gives it meaning here.
					port = Serializer.readInt(in);
					break;
				}
				case -1857292352: {
					host = Serializer.readString(in);
					break;
				}
				case 3556: {
					nickname = Serializer.readString(in);
					break;
				}
				case 1330420718: {
					serial = Serializer.readLong(in);
					break;
				}
				case 781190832: {
					token = Serializer.readString(in);
					break;
				}
				default:
					addExtraField(in ,type, tag, index);
			}
			readExtraField(in, offset, type, tag);
		}
		return index + 1;
	}

	
	@Override
	public final int writeFields(ByteBuffer out) {
		final int index = super.writeFields(out);
		final int fieldAmountPtr = writeLengthPlaceholder(out);

		// With only the constructor's nick and server non-null, the count reaches 4: token and
		// region skipped, port and serial always.
		byte fieldAmount = 0;
		if (this.token != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 781190832);
			Serializer.writeString(this.token, out);
			patchLength(out, ptr);
		}
 {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1443801150);
			Serializer.writeInt(this.port, out);
			patchLength(out, ptr);
		}
if (this.nickname != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 3556);
			Serializer.writeString(this.nickname, out);
			patchLength(out, ptr);
		}
if (this.region != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, 1812004436);
			Serializer.writeString(this.region, out);
			patchLength(out, ptr);
		}
// serial is a primitive, so it is counted and written unconditionally.
fieldAmount++;
		 {
			final int ptr = writeHeaderPlaceholder(out, 1330420718);
			Serializer.writeLong(this.serial, out);
			patchLength(out, ptr);
		}
if (this.host != null) {
			fieldAmount++;
			final int ptr = writeHeaderPlaceholder(out, -1857292352);
			Serializer.writeString(this.host, out);
			patchLength(out, ptr);
		}
		// fieldAmount must match the number of blocks written above, because readFields reads
		// back exactly that many.
		writeFieldGroup(out, fieldAmount, fieldAmountPtr, index);		return index + 1;
	}

	
}
