/*
 * Message with type id 5000 that carries a Piece key, an array of piece hashes and a script blob;
 * hashCode and equals use only the key. Each field is written as a length, an int token naming it,
 * then its bytes, behind a field count. readFields switches on the token and passes unknown tokens
 * to addExtraField, and writeFields emits only the fields that are non-null.
 */
package app.upload;

import app.codec2.Serializer;
import app.piece.PieceHash;
import app.serial.reader.BaseMessage;
import blobs.Blob;
import blobs.Piece;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class UploadItem extends BaseMessage {
	
	public UploadItem() {}

	private Piece key;
	public final Piece getKey() { return key; }

	private PieceHash[] outputs;
	public final PieceHash[] getOutputs() { return outputs; }
	
	private Blob script;
	public final Blob getScript() { return script; }
	/**
	 * The value is the size of the script blob, so an item read without a script field throws
	 * here.
	 */
	public final long getValue() { return script.getSize(); }

	
	@Override
	public final int hashCode() { return key.hashCode(); }
	@Override
	public final boolean equals(Object obj) { 
		UploadItem o = (UploadItem)obj; 
		return o.key.equals(key);
	}
	
	@Override
	public final String toString() { return key.toString(); }
	
	@Override
	public final short getTypeId() { return 5000; }

	
	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		// The field count is a single byte, matching the count writeFields collects.
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			// The start of the field body is kept so readExtraField gets it together with the
			// declared length and the token after each field.
			int mark = buf.position();
			
			switch(token) {
			case -1206801459:
				int x = Serializer.readCount(buf);
				// A count larger than the bytes left is rejected before allocating, e.g. a count
				// of 1000000 with 40 bytes remaining throws BufferUnderflowException instead of
				// creating a huge array.
				if (x > buf.remaining()) {
					throw new BufferUnderflowException();
				}
				outputs = new PieceHash[x];
				for (int i = 0; i < x; i++) {
					PieceHash piece = PieceHash.read(buf);
					outputs[i] = piece;
				}
				break;
			case -735900502:
				key = Piece.read(buf);
				break;
			case 3026845:
				script = Blob.read(buf);
				break;
			default:
				addExtraField(buf, len, token, startpos);
				break;
			}
			readExtraField(buf, mark, len, token);
		}
		return startpos+1;
	}


	@Override
	public final int writeFields(ByteBuffer buf) {
		final int startpos = super.writeFields(buf);
		byte numfields = 0;
		// The group header is reserved first because numfields is known only after the optional
		// fields; writeFieldGroup receives that count and the reserved position at the end.
		final int seekPos = writeLengthPlaceholder(buf);
		int p;
			
		if (script != null) {
			numfields++;
			// Each field reserves a header with its token, writes its body, and patchLength then
			// fills the length from position p. Fields are written in a different order from the
			// read switch, which works because reading goes by token.
			p = writeHeaderPlaceholder(buf, 3026845);
			script.writeTo(buf);
			patchLength(buf, p);
		}

		if (key != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -735900502);
			key.writeTo(buf);
			patchLength(buf, p);
		}

		if (outputs != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1206801459);
			Serializer.writeCount(outputs.length, buf);
			for (PieceHash output:outputs) {
				output.write(buf);
			}
			patchLength(buf, p);
		}
		
		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos+1;
	}


}
