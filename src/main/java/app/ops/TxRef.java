/*
 * Pairs an element key with a Digest23 index, written as version byte 1, the key, then the 23
 * index bytes. Equality needs both parts to match while hashCode uses only the key, so refs that
 * share a key but differ in index fall in the same bucket and still compare unequal.
 */
package app.ops;

import app.access.ElementKey;
import app.access.Pairing;
import java.nio.ByteBuffer;

public class TxRef implements Pairing {

	private ElementKey txHash;
    public final ElementKey getTxHash() { return txHash; }
    
    private Digest23 index;
    public final Digest23 getIndex() { return index; }
    
    public TxRef(ElementKey contractId, Digest23 tag) {
    	assert(tag != null);
    	this.txHash = contractId;
    	this.index = tag;
    }
    
    private TxRef(ByteBuffer buf) {
    	// The version byte is consumed even when assertions are off, keeping the key and index
    	// aligned.
    	byte version = buf.get(); assert(version == (byte)1) : "Expected 1, got "+version;
        this.txHash = ElementKey.read(buf);
        this.index = Digest23.read(buf);
    }
    
	@Override
    public int hashCode() { return txHash.hashCode(); }
	
	@Override
    public boolean equals(Object obj) { 
    	TxRef key = (TxRef) obj;
		return key.txHash.equals(txHash) &&
				key.index.equals(index);
    }

	@Override
    public String toString() { 
		// Renders as key, a hyphen, then the index.
		return txHash.toString()+"-"+index.toString(); 
	}

	public static TxRef read(ByteBuffer buf) { return new TxRef(buf); }
	
	public final void write(ByteBuffer buf) {
		buf.put((byte) 1);
		this.txHash.write(buf);
		this.index.write(buf);
	}

}
