/*
 * Response of type 45 carrying an optional array of upload items for a PartsListener.
 */
package messages3;

import app.codec2.Serializer;
import app.events2.PartsListener;
import app.serial.reader.BaseMessage;
import upload.protocol.UploadItem;

import java.nio.ByteBuffer;

public class ReminderPayload extends BasePayload {

	public ReminderPayload(UploadItem[] uploadItem0) {
		this.reminders=uploadItem0;
	}
	@Override
	public final void handle(Object obj) {
		((PartsListener)obj).onParts(reminders);
	}

	@Override
	public final byte getType() {
		return 45;
	}
	private UploadItem[] reminders;




	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		if (reminders==null) { buf.put((byte)0); }
		else {  buf.put((byte)1);
			// Layout is presence byte, element count, then each item's own encoding; two items
			// give flag 1, count 2, item0, item1. Elements carry no presence byte, so each must be
			// non-null.
			Serializer.writeLength(reminders.length,buf);
			for(UploadItem item : reminders) { { item.toBytes(buf); }}
		}
	}
	public ReminderPayload(ByteBuffer buf) {
		super(buf);
		assert buf!=null;
		if (buf.get()==0) { this.reminders=null; }
		else {  int count=Serializer.readLength(buf);
			this.reminders=new UploadItem[count];
			// Each item is rebuilt by app.serial.reader.BaseMessage.deserialize and cast, reading
			// exactly count entries.
			for(int i=0;i<count;i++) { this.reminders[i]=(UploadItem)BaseMessage.deserialize(buf); }	
		}
	}
	@Override
	public String toString() {
		String str=super.toString();
		// A null array adds no lines.
		if (reminders!=null) {
			str+="\t\tUploadReminder["+reminders.length+"]:\n";
			for (UploadItem item : reminders) {
				{ str+="\t\t\tvar2: "+item+"\n"; }
			}
		}

		return str;
	}
	


}
