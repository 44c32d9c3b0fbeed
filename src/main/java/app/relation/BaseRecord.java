/*
 * Base for request records: every subclass reports the identity server kind and counts as an ack,
 * both fixed by final methods.
 */
package app.relation;

import app.common.RoutedMessage;

import java.nio.ByteBuffer;

public abstract class BaseRecord extends RoutedMessage {

	@Override
	public final byte getKind() {
		return RecordTypeCodes.identityTypeCode;
	}

	@Override
	public void toBytes(ByteBuffer out) {
		super.toBytes(out);
	}
	@Override
	public final boolean isAck() {
		return true;
	}
}
