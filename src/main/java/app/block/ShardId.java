package app.block;

import net.jalriro.address.DataCenter;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A shard address, stored as a single int.
 * 
 * The top byte holds the ordinal of the data center.
 */
public final  class ShardId implements Comparable {

	
	/** Represents an undefined or unknown shard address. */
	public static final ShardId NONE = new ShardId(-1); 
	

	@Override
	public final int compareTo(Object other) {
		// Signed comparison, so NONE (-1) sorts before every non-negative address.
		final int thisHash = this.value;
		final int thatHash = ((ShardId)other).value;
		return (thisHash < thatHash ? -1 : (thisHash==thatHash ? 0 : 1));
	}
	
	private final int value;
	
	private ShardId(int value) {
		this.value = value;
	}
	

	/**
	 * Factory. Returns NONE for the undefined value.
	 */
	public static ShardId read(ByteBuffer from) {
		// Consumes 4 bytes. -1 maps to the shared NONE instance, so a NONE that was read is the
		// same object as the constant.
		int n = from.getInt();
		return (NONE.value == n
			? NONE
			: new ShardId(n));
	}

	public final void write(ByteBuffer to) {
		to.putInt(this.value);
    }
	
	/** 
	 * Returns the data center encoded in the top byte.
	 */
	public final DataCenter getDataCenter() { 
		// The unsigned shift yields 0 to 255. For NONE the index is 255.
		int i = value >>> 24;
		DataCenter[] t = DataCenter.values();
		assert i >= 0 && i < t.length : "ordinal of EDataCenter out of range: " + i;  
		return t[i]; 
	}

	@Override
	public final int hashCode() {
		return this.value;
 	}
	
	@Override
	public final boolean equals(Object other) { 
	  boolean result;
	  if ((other == null) || (getClass() != other.getClass())){
		assert other == null || getClass() == other.getClass() : other;
	    result = false;	    
	  }	else {
	    ShardId adr = (ShardId)other;
	    result = (this.value == adr.value);
	  }
	  return result;
	}
	
	/**
	 * Returns a hex representation of this address.
	 * 
	 * @return the hex String of this address
	 */
	@Override
	public final String toString() {
		// Pads to 8 hex digits, so 0x1F prints as 0000001F and NONE prints as FFFFFFFF.
		StringBuilder hex = new StringBuilder(Integer.toHexString(this.value).toUpperCase(Locale.ENGLISH));
		while (hex.length() < 2 * 4) hex.insert(0, "0");
		return hex.toString();
	}

	
}
