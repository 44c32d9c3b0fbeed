package upload.protocol;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import store.content.Content;

/**
 * One upload that the server asks for: the token it is filed under and the content's address.
 * Tagged fields, each a length, the field name's hash and the value; unknown tokens are kept.
 */
public final class UploadItem extends BaseMessage {

	public UploadItem() {}

	public UploadItem(KeyPair token, Content address, boolean completed) {
		this.token = token;
		this.address = address;
		this.completed = completed;
	}

	public KeyPair token;
	public final KeyPair getToken() { return token; }

	public Content address;
	public final Content getAddress() { return address; }

	private boolean completed;
	public final boolean isCompleted() { return completed; }

	@Override
	public final String toString() { return "upload " + token + " of " + address + (completed ? " (completed)" : ""); }

	@Override
	public final short getTypeId() { return 1215; }

	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			int mark = buf.position();

			switch(token) {
			case 110541305:
				this.token = KeyPair.read(buf);
				break;
			case -1147692044:
				address = Content.fromBuffer(buf);
				break;
			case -1402931637:
				completed = buf.get() != 0;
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
		byte numfields = 1;
		final int seekPos = writeLengthPlaceholder(buf);
		int p = writeHeaderPlaceholder(buf, -1402931637);
		buf.put((byte) (completed ? 1 : 0));
		patchLength(buf, p);

		if (token != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, 110541305);
			token.write(buf);
			patchLength(buf, p);
		}

		if (address != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1147692044);
			address.toBytes(buf);
			patchLength(buf, p);
		}

		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos+1;
	}
}
