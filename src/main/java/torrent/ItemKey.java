/*
 * Key with type bytes, a support flag, and a byte-array serialization.
 */
package torrent;

public interface ItemKey 
{
	byte getType();
	
	boolean isSupported();
	
	byte getKeyType();
	
	byte[] toBytes();
}
