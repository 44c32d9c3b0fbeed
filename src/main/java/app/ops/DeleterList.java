/*
 * Ordered list of element keys, written as a version byte 1, a one-byte count, then each key in
 * turn. RegisterOp may store one after its header, behind a presence flag.
 */
package app.ops;

import app.access.ElementKey;
import sys.ArrayTools;
import java.nio.ByteBuffer;

public class DeleterList {

	public DeleterList(ElementKey... deleters) {
		this.entries = deleters;
	}

	private DeleterList(ByteBuffer buf) {
		// The version byte is consumed even when assertions are off, so the count always comes
		// from the second byte.
		byte version = buf.get(); assert(version == (byte)1);
		byte dels = buf.get();
		this.entries = new ElementKey[dels];
		for (int i = 0; i < dels; i++) {
			this.entries[i] = ElementKey.read(buf);
		}
	}
	
	private ElementKey[] entries;
	
	@Override
	public String toString() { return "Deleters: "+ArrayTools.join(this.entries); }

	public static DeleterList read(ByteBuffer buf) { return new DeleterList(buf); }
	
	public final void write(ByteBuffer buf) {
		buf.put((byte) 1);
		// The count goes out as a single byte, the same width the buffer constructor reads back
		// with buf.get.
		buf.put((byte)entries.length);
		for (ElementKey del:this.entries) {
			del.write(buf);
		}
	}

}
