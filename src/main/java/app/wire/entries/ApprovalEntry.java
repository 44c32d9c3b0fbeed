/*
 * Carries one optional MetaTransactionResponse as a reply of type 61. After the base header it is
 * encoded as a presence byte followed by the response's own bytes, and handle passes the decoded
 * response to a ConfigPatchHandler.
 */
package app.wire.entries;

import app.queue.MetaTransactionResponse;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.messages.ConfigPatchHandler;

public class ApprovalEntry extends BaseEntry {

	public ApprovalEntry(MetaTransactionResponse approval) {
		this.approval = approval;
	}

	@Override
	public final void handle(Object handler) {
		((ConfigPatchHandler) handler).handle(this.approval);
	}

	@Override
	public final byte getType() {
		// One above the type 60 of ApprovedBundle, whose createResponse decodes its replies as
		// this class.
		return 61;
	}
	
	private MetaTransactionResponse approval;
	/**
	 * True when assertions are off for this class, so the null-buffer checks below throw only when
	 * assertions are enabled.
	 */
	static final boolean assertionsDisabled = !ApprovalEntry.class.desiredAssertionStatus();

	public ApprovalEntry(ByteBuffer buf)  {
		super(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		} else {
			// This reads the presence byte that toBytes writes: 0 restores a null response, and
			// any other value means a message follows. The cast throws ClassCastException if
			// BaseMessage.deserialize returns another message type.
			if (buf.get() == 0) {
				this.approval = null;
			} else {
				this.approval = (MetaTransactionResponse) BaseMessage.deserialize(buf);
			}

		}
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		} else {
			if(this.approval == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.approval.toBytes(buf);
			}

		}
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result + "\t\tapproval0: " + this.approval + "\n";
		return result;
	}
}
