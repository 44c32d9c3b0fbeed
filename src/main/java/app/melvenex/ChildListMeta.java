/*
 * Adds no fields of its own to LinkedMelveNex. readFields passes every field in its group to
 * addExtraField and readExtraField, and writeFields writes a group whose field count is zero.
 */
package app.melvenex;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

@Deprecated
public final class ChildListMeta extends LinkedMelveNex {
	public ChildListMeta() {
		
	}
	@Override public final short getTypeId() {
		return 55;
	}

	@Override public final int readFields(ByteBuffer buff) {
		int g = super.readFields(buff);
		byte totalFields = buff.get();
		for(int i = 0; i < totalFields; i++) {
			int keyId = Serializer.readFieldHeader(buff);
			int fieldCode = buff.getInt();
			int startPos = buff.position();
			switch(fieldCode) {
			default:
				addExtraField(buff, keyId, fieldCode, g);
			}
			readExtraField(buff, startPos, keyId, fieldCode);
		}
		return g + 1;
	}
	@Override public final int writeFields(ByteBuffer buff) {
		int base = super.writeFields(buff);
		byte totalFields = 0;
		int encodingStart = beginFieldGroup(buff);
		writeFieldGroup(buff, totalFields, encodingStart, base);
		// Like every readFields and writeFields in these classes, it returns the parent's result
		// plus one for the group that this level adds.
		return base + 1;
	}
}
