package app.block;

final class EmptyBlock extends Block {

	EmptyBlock(byte[] data) {
		super(data);
	}
	
	/**
	 * The empty block has a fixed digest.
	 */
	@Override public final Digest digest() {
		// Returns the shared constant instead of digesting 131072 bytes on each call.
		return Digest.EMPTY;
	}

}
