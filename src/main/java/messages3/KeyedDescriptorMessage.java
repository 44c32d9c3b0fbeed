/*
 * Broadcast request of type 26 pairing a single-chunk content descriptor with a key pair. Routing
 * uses the descriptor, not the key pair, as partition key. Its reply is a BooleanPayload whose
 * handle calls onToggle, which keeps the result as a new payload.
 */
package messages3;

import app.access.KeyPair;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.events2.ToggleListener;
import rpc.errors.RemoteException;
import store.content.SingleChunkContent;

import java.nio.ByteBuffer;

public class KeyedDescriptorMessage extends BaseMessage implements ToggleListener {

	public KeyedDescriptorMessage(SingleChunkContent onechunkcontentdescriptor1,KeyPair keykey2) {
		this.contentDescriptor=onechunkcontentdescriptor1;
		this.key=keykey2;

	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer buf) {
		return new BooleanPayload(buf);
	}
	@Override
	public final RemoteException readError(ByteBuffer buf) {
		return super.readError(buf);
	}

	@Override
	public final byte getType() {
		return 26;
	}
	@Override
	public final boolean isBroadcast() {
		return true;
	}

	@Override
	public final void onToggle(boolean payload) {
		flagPayload=new BooleanPayload(payload);
	}
	private SingleChunkContent contentDescriptor;
	private KeyPair key;
	@Override
	public final PartitionKey getKey() {
		return new PartitionKey(contentDescriptor);
	}




	private BooleanPayload flagPayload;
	
	@Override
	public void toBytes(ByteBuffer buf) {
		super.toBytes(buf);
		assert buf!=null;
		// The key pair is written before the descriptor, opposite to constructor order; each sits
		// behind a 0/1 presence byte and uses its own writer, write for the key pair and toBytes
		// for the descriptor.
		if (key==null) { buf.put((byte)0); }
		else { buf.put((byte)1); key.write(buf);}	
		if (contentDescriptor==null) { buf.put((byte)0); }
		else { buf.put((byte)1); contentDescriptor.toBytes(buf);}	
	}
	@Override
	public String toString() {
		String str=super.toString();
		{ str=str+"\t\tkeykey2: "+key+"\n"; 
	 }
		{ str=str+"\t\tonechunkcontentdescriptor1: "+contentDescriptor+"\n"; 
	 }
		return str;
	}
	

}
