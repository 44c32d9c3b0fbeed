/*
 * A reply of type 45 carrying one optional MetaTransactionResponse, encoded after the base header
 * as a presence byte and then the response's bytes. handle passes the response to a
 * QueryReplyHandler, an interface SearchBundle implements.
 */
package app.wire.entries;

import app.queue.MetaTransactionResponse;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.messages.QueryReplyHandler;

public class SearchApprovalEntry extends BaseEntry {

	public SearchApprovalEntry(MetaTransactionResponse approval) {
		this.approval = approval;
	}

	@Override
	public final void handle(Object handler) {
		((QueryReplyHandler) handler).handle(this.approval);
	}

	@Override
	public final byte getType() {
		return 45;
	}
	
	private MetaTransactionResponse approval;
	/**
	 * True when assertions are off, so the null-buffer checks throw only when assertions are
	 * enabled.
	 */
	static final boolean assertionsDisabled = !SearchApprovalEntry.class.desiredAssertionStatus();

	public SearchApprovalEntry(ByteBuffer buf)  {
		super(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		} else {
			// Byte 0 means no response. Otherwise BaseMessage.deserialize reads the next message,
			// and the cast throws ClassCastException if it is not a MetaTransactionResponse.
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
