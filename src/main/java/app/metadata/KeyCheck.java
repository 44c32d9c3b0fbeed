/*
 * Encrypts a fixed eight-byte marker plus filler with a key, so that verify can later tell whether
 * another key decrypts it back to the same marker; the encrypted bytes are the only serialized
 * field.
 */
package app.metadata;

import app.codec2.Serializer;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class KeyCheck extends BaseMessage
	{
	/**
	 * Encrypted marker block; stays null after the no-argument constructor until readFields sets
	 * it, and writeFields omits it while null.
	 */
	private byte[] payload;

	public KeyCheck(final SymmetricKey asymmetric)
		{
		// a known 8-byte marker followed by filler, encrypted so the key can be verified later
		final ByteBuffer out = ByteBuffer.allocate(asymmetric.getKeyLength());
		// Marker bytes are i * 77 cast to byte, so i = 2 gives 154, stored as -102; verify
		// recomputes the same values.
		for(int i = 0; i < 8; i++)
			{
			out.put((byte) (i * 77));
			}
		// Fills whole 8-byte slots only; with a 20-byte key length this writes one long after the
		// marker, and flip then sets the limit to 16.
		while(out.remaining() >= Long.SIZE / Byte.SIZE)
			{
			out.putLong(System.nanoTime());
			}
		((Buffer) out).flip();
		
		this.payload = Serializer.toByteArray(asymmetric.encryptRaw(out));
		}
	
	/**
	 * Rejects a key whose length differs from the stored block before decrypting, then checks only
	 * the first eight decrypted bytes against the marker.
	 */
	public final boolean verify(final SymmetricKey asymmetric)
		{
		if(asymmetric.getKeyLength() != this.payload.length)
			{
			return false;
			}
		
		final ByteBuffer decrypted = asymmetric.decryptRaw(ByteBuffer.wrap(this.payload));
		for(int i = 0; i < 8; i++)
			{
			if(decrypted.get(i) != (byte) (i * 77))
				{
				return false;
				}
			}
		return true;
		}

	@Override
	public final short getTypeId()
		{
		return 58;
		}

	public KeyCheck()
		{
		}

	@Override
	@SuppressWarnings({"unchecked", "fallthrough"})
	public final int readFields(final ByteBuffer buffer)
		{
		// Reads a count byte, then for each field a length, an int code and the value; codes not
		// handled here are kept as extra fields.
		int index = super.readFields(buffer);
		final byte maxCount = buffer.get();
		for(int f = 0; f < maxCount; f++)
			{
			final int size = Serializer.readFieldLength(buffer);
			final int code = buffer.getInt();
			final int valueIndex = buffer.position();
			switch(code)
				{
			default:
				this.addExtraField(buffer, size, code, index);
				break;
			// Payload is a length prefix followed by that many raw bytes.
			case 3076010:
				this.payload = new byte[Serializer.readLength(buffer)];
				buffer.get(this.payload);
				break;
				}
				
			this.readExtraField(buffer, valueIndex, size, code);
			}
		return index + 1;
		}

	@Override
	public final int writeFields(final ByteBuffer buffer)
		{
		byte fields = 0;
		final int index = super.writeFields(buffer);
		final int fieldCountPos = this.writeLengthPlaceholder(buffer);

		if(this.payload != null)
			{
			final int payloadIndex = this.writeHeaderPlaceholder(buffer, 3076010);
			Serializer.writeLength(this.payload.length, buffer);
			buffer.put(this.payload);
			this.patchLength(buffer, payloadIndex);
			fields++;
			}
		
		this.writeFieldGroup(buffer, fields, fieldCountPos, index);
		return index + 1;
		}
	}
