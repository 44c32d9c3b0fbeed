/*
 * Message with type id 5001 for one page of UploadItems, with a continuation int and optional
 * PartitionKey metadata, in the same tagged-field format as UploadItem. Continuation is always
 * written; metadata and uploads only when non-null. Items are nested whole messages written with
 * toBytes and read back with BaseMessage.deserialize, and the result is cast to UploadItem.
 */
package app.upload;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class UploadPage extends BaseMessage {

	public UploadPage() {}
	
	private int continuation;
	/**
	 * Only a negative continuation means there is no next page; a new page holds 0 and so reports
	 * that it has one.
	 */
	public final boolean hasContinuation() { return continuation >= 0; }
	public final int getContinuation() { return continuation; }
	
	private ArrayList<UploadItem> uploads;
	public final ArrayList<UploadItem> getUploads() { return uploads; }
	
	private PartitionKey metadata;
	public final PartitionKey getMetadata() { return metadata; }

	
	@Override
	public final String toString() { 
		return "uploads: "+(uploads == null ? 0 : uploads.size())+", cont at: "+continuation;
	}
	
	@Override
	public final short getTypeId() { return 5001; }

	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			int mark = buf.position();
			
			switch(token) {
			case 1448410841:
				continuation = Serializer.readInt(buf);
				break;
			case -226643310:
				int x = Serializer.readCount(buf);
				// Initial capacity is capped at the bytes remaining, e.g. a count of 1000000 with
				// 300 bytes left reserves only 300 slots, though the loop still tries to read x
				// items.
				uploads = new ArrayList<>(Math.min(x, buf.remaining()));
				for (int i = 0; i < x; i++) {
					// Each nested item goes through the full message decoder, so its own header
					// and type id come before its fields.
					UploadItem item = (UploadItem) BaseMessage.deserialize(buf);
					uploads.add(item);
				}
				break;
			case -792962708:
				metadata = PartitionKey.read(buf);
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
		// Starts at 1 because the continuation field below is always written.
		byte numfields = 1;
		final int seekPos = writeLengthPlaceholder(buf);
		int p = writeHeaderPlaceholder(buf, 1448410841);
		Serializer.writeInt(continuation, buf);
		patchLength(buf, p);

		if (metadata != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -792962708);
			metadata.write(buf);
			patchLength(buf, p);
		}

		if (uploads != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -226643310);
			// remaining counts down once per item written, and the assertion checks that the count
			// written up front matched the items that followed.
			int remaining = uploads.size();
			Serializer.writeCount(remaining, buf);
			for (UploadItem item:uploads) {
				item.toBytes(buf);
				remaining--;
			}
			assert(remaining == 0);
			patchLength(buf, p);
		}

		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos+1;
	}


}
