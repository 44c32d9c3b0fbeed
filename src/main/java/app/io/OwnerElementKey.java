/*
 * Pairs an owner key with an element key as an ItemKey, built from a KeyPair, from two keys or
 * from a byte buffer, and written back out by toBytes. Type and support questions are answered by
 * the element key alone, and so is the hash. The hash stays consistent with equals because two
 * equal keys share their element.
 */
package app.io;

import app.access.ElementKey;
import app.access.KeyPair;

import torrent.ItemKey;

import java.nio.ByteBuffer;

public class OwnerElementKey implements ItemKey {
	private ElementKey owner, elem;

	public OwnerElementKey(KeyPair keys) {
		owner = keys.getOwner();
		elem = keys.getElement();
	}

    public OwnerElementKey(final ElementKey owner, final ElementKey elem) {
        this.owner = owner;
		this.elem = elem;
	}

	public final ElementKey getOwner() {
		return owner;
	}

	public final ElementKey getElement() {
		return elem;
	}

	/**
	 * Reads one version byte, then the owner key and then the element key, in that order.
	 */
	public OwnerElementKey(ByteBuffer bb) {
		byte version = bb.get();
		assert version == 0x1 : "Unknown version: + version";
		owner = ElementKey.read(bb);
		elem = ElementKey.read(bb);
	}

	@Override
	public final byte getType() {
		return elem.getTypeCode();
	}

	@Override
	public final boolean isSupported() {
		return elem.isTypeN();
	}

	@Override
	public final byte getKeyType() {
		return 0x0;
	}

	@Override
	public final byte[] toBytes() {
		// Writes two leading bytes, then the owner key, then the element key, into a 20-byte
		// buffer whose whole array is returned.
		final ByteBuffer buf = ByteBuffer.allocate(20);
		buf.put((byte) 0x0);
		buf.put((byte) 0x1);
		owner.write(buf);
		elem.write(buf);
		return buf.array();
	}

	@Override
	public String toString() {
		return "KeyKeyAdapter[owner=" + owner + ", elem=" + elem + "]";
	}

	@Override
	public int hashCode() {
		return this.elem.hashCode(); // not with owner!
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof OwnerElementKey) {
			OwnerElementKey oth = (OwnerElementKey) obj;
			return this.owner.equals(oth.owner) && this.elem.equals(oth.elem);
		} else if (obj instanceof ElementKey) {
			ElementKey k = (ElementKey) obj;
			return this.owner.equals(k) && this.elem.equals(k);
		}
		return false;
	}
}
