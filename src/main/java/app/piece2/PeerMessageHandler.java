/*
 * Adapts block-protocol callbacks for one block request to a Downloader. Data for the block is
 * forwarded as block data, and connection errors are forwarded as a block failure. Remote errors
 * of the listed types are wrapped and sent down the same connection-error path. Any other remote
 * error is thrown as an unchecked exception whose message is the request's peer.
 */
package app.piece2;

import app.block.Block;
import block.driver.Block0Handler;
import net.ixvatra.DiskIoException;
import net.ixvatra.BucketInTransferException;
import net.ixvatra.UnknownBucketException;
import net.ixvatra.BucketNotFoundException;
import net.ixvatra.NoBlockServerFoundException;
import net.ixvatra.BlockHashMismatchException;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class PeerMessageHandler implements Block0Handler {
	
	final Downloader connection;
	private final BlockRequest block;

	public PeerMessageHandler(final Downloader connection, final BlockRequest block) {
		this.connection = connection;
		this.block = block;
	}

	@Override
	public final void onProtocolError(final RemoteException error) {
		// Each recognized server-side error becomes a ChainedIOException and goes through
		// onConnectionError, so the downloader sees one failure kind whatever the cause.
		if (error instanceof NoBlockServerFoundException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof UnknownBucketException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof BucketNotFoundException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof BucketInTransferException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof DiskIoException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof BlockHashMismatchException) {
			onConnectionError(new ChainedIOException(error));
		} else if (error instanceof NoBlockServerFoundException) {
			onConnectionError(new ChainedIOException(error));
		} else {
			// Unrecognized remote errors never reach the downloader; they escape to the caller of
			// this callback.
			throw new RuntimeException(block.getPeer().toString(), error);
		}
	}

	@Override
	public final void onConnectionError(final ChainedIOException message) {
		// Both outcomes carry the same BlockRequest, so the downloader can tell which block they
		// belong to.
		connection.onBlockFailed(block, message);
	}

	@Override
	public final void elementUpdated(final Block value) {
		connection.onBlockData(block, value);
	}
}
