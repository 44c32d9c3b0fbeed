/*
 * A reply of type 31 with no fields beyond the base header. handle signals completion by calling
 * onFinish on the handler, and the cast throws ClassCastException unless that handler is a
 * StreamRequestHandler.
 */
package app.wire.entries;

import java.nio.ByteBuffer;
import protocol.messages.StreamRequestHandler;

public class InitEntry extends BaseEntry {
	
	public InitEntry() {
	}

	@Override
	public final void handle(Object handler) {
		((StreamRequestHandler) handler).onFinish();
	}
	
	@Override
	public final byte getType() {
		return 31;
	}
	
	static final boolean assertionsDisabled = !InitEntry.class.desiredAssertionStatus();
	
	/**
	 * Decoding is left entirely to the base constructor. With assertions enabled, a null buffer
	 * fails here.
	 */
	public InitEntry(ByteBuffer buf) {
		super(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		}
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null) {
			throw new AssertionError();
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
