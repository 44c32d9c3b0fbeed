package app.util;

/**
 * One block of a piece as the erasure coder sees it.
 */
public final class Shard extends Packet {

	public Shard(byte[] data) {
		super(data);
	}
}
