/*
 * Shared base for piece senders that holds an optional byte-count listener for subclasses.
 * sendPiece throws unless a subclass overrides it.
 */
package pieces.transfer;

import app.piece.PieceHash;
import app.piece.PieceVerifier;
import net.talletra.ByteCountListener;
import rpc.errors.ChainedIOException;

// 向远端发送piece的抽象基类 子类实现 PieceVerifier 的 onPieceReady
public abstract class PieceTransferBase implements PieceVerifier
{

	/**
	 * May be null, so callers check it before reporting bytes.
	 */
	protected ByteCountListener progress;

	public boolean sendPiece(PieceHash pieceId) throws InterruptedException, ChainedIOException
	{
		throw new RuntimeException("Not implemented");
	}

	public final void setProgress(ByteCountListener progress)
	{
		this.progress = progress;
	}
}
