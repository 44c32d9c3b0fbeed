/*
 * Writes each visited map entry as an 8-byte key then a 4-byte value, and returns true so the
 * visit covers every entry.
 */
package app.stamp;

import visitors.EntryVisitor;

import java.nio.ByteBuffer;

final class EntryWriter implements EntryVisitor {
	final OwnerStamps outer;

	private final ByteBuffer b;

	EntryWriter(OwnerStamps outer, ByteBuffer b) {
		this.outer = outer;
		this.b = b;
	}

	@Override
	public final boolean visit(long key, int value) {
		b.putLong(key);
		b.putInt(value);
		return true;
	}
}
