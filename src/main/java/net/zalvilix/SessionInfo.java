/*
 * A message with type id 338 holding two optional fields, token and description, which equals and
 * hashCode compare and hash together. writeFields emits only the non-null fields, each under an
 * integer tag. readFields maps those same tags back onto the fields and hands unrecognised tags to
 * addExtraField.
 */
package net.zalvilix;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public final class SessionInfo    
extends BaseMessage {
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field adds 0: with both fields null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + (token == null ? 0 : token.hashCode());
		result = prime * result + 
			(description == null ? 0 : description.hashCode());
		return result;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final SessionInfo other = (SessionInfo) obj;
		if (token == null) {
			if (other.token != null) return false;
		} else if (!token.equals(other.token)) return false;
		if (description == null) {
			if (other.description != null) return false;
		} else if (!description.equals(other.description)) return false;
		return true;
	}

	private ElementKey token;
	private String description;	
	
	@Override
	public final short getTypeId() {
		return 338;		
	}
	
	@Override
	public final int readFields(final ByteBuffer buf) {
		final int initPos = super.readFields(buf);
		final byte count = buf.get();
		for (int i = 0; i < count; i++) {
			final int type = Serializer.readFieldType(buf);
			final int p = buf.getInt();
			// staticPos marks where this field's value begins; readExtraField receives it for
			// every field, known or not.
			final int staticPos = buf.position();
			// p is the field tag
			switch (p) {
			case -266666762:
				description = Serializer.readFieldString(buf);
				break;
			case -147152236:
				token = ElementKey.read(buf);
				break;
			default:
				addExtraField(buf, type, p, initPos);
				break;
			}
			readExtraField(buf, staticPos, type, p);
		}
		return initPos + 1;
	}

	@Override
	public final int writeFields(final ByteBuffer buf) {
		final int result = super.writeFields(buf);
		byte counter = 0;
		// The count is known only after the fields are written, so its position ctrPos is reserved
		// now and later passed with counter to writeFieldGroup. For example, token set and
		// description null gives counter 1. Each value sits between writeHeaderPlaceholder and
		// patchLength, which gets that header's position.
		final int ctrPos = writeLengthPlaceholder(buf);
		int hdrPos;
		if (token != null) {
			counter++;
			hdrPos = writeHeaderPlaceholder(buf, -147152236);
			token.write(buf);
			patchLength(buf, hdrPos);
		}
		if (description != null) {
			counter++;
			hdrPos = writeHeaderPlaceholder(buf, -266666762);
			Serializer.writeFieldString(description, buf);
			patchLength(buf, hdrPos);
		}
		writeFieldGroup(buf, counter, ctrPos, result);
		return result + 1;
	}
}
