/*
 * Builds the type-90 broadcast request that carries only a key pair and is partitioned by that
 * key. Replies decode as KeyEntry, error code 1814 becomes an ErrorCodeMessage, and every other
 * code goes to the base readError. elementUpdated, which KeyEntry.handle calls on a
 * ResultPayloadHandler, stores the stamp wrapped in a new KeyEntry.
 */
package app.wire.entries;

import app.access.KeyPair;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.stamp.ElementStamp;
import errors.ErrorCodeMessage;
import java.nio.ByteBuffer;
import protocol.messages.ResultPayloadHandler;
import rpc.errors.RemoteException;

public class KeyBundle extends BaseRecord implements ResultPayloadHandler {

	public KeyBundle(KeyPair keyRef) {
		this.keyRef = keyRef;
	}
	
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final byte getType() {
		return 90;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new KeyEntry(buf);
	}

	@Override
	public final RemoteException readError(ByteBuffer buf) {
		// peek at the error code without moving the position
		short code = buf.getShort(buf.position());
		return (short) 1814 == code ? new ErrorCodeMessage(buf) : super.readError(buf);
	}

	@Override
	public final void elementUpdated(ElementStamp stamp) {
		this.keyEntry = new KeyEntry(stamp);
	}
	
	private KeyEntry keyEntry;
	private KeyPair keyRef;
	static final boolean assertionsDisabled = !KeyBundle.class.desiredAssertionStatus();

	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(this.keyRef);
	}

	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		if(!assertionsDisabled && buf == null)
		{
			throw new AssertionError();
		} else {
			// A null keyRef encodes as the single byte 0; otherwise the byte 1 precedes the key
			// pair's bytes.
			if(this.keyRef == null) {
				buf.put((byte)0);
			} else {
				buf.put((byte)1);
				this.keyRef.write(buf);
			}

		}
	}

	@Override
	public String toString() {
		String result = super.toString();
		result = result + "\t\tkeykey1: " + this.keyRef + "\n";
		return result;
	}
}
