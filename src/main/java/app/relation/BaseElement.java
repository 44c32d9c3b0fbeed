/*
 * Common base for reply records: both constructors and toBytes only pass through to
 * ResponseMessage, so subclasses write their own fields after its data.
 */
package app.relation;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

public abstract class BaseElement extends ResponseMessage {

	public BaseElement(ByteBuffer in) {
		super(in);
	}
	public BaseElement() {
		super();
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
	}
}
