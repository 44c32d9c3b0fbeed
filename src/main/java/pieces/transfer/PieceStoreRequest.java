/*
 * Progress tracker for one piece that reopens the piece in its UploadCache on every progress
 * update, and can be chained to further requests through next.
 */
package pieces.transfer;

import app.blob.UploadCache;
import app.events.ProgressTracker;
import app.piece.PieceHash;

// 单个piece的进度跟踪 进度更新时通知关联的缓存
public final class PieceStoreRequest extends ProgressTracker
{

	private PieceHash pieceId;

	private UploadCache store;

	// 消息单向链表结构
	public PieceStoreRequest next;

	public PieceStoreRequest(UploadCache us, PieceHash pid, long entryLength)
	{
		super(entryLength);
		this.pieceId = pid;
		this.store = us;
	}

	@Override
	public final void onProgress(long added)
	{
		super.onProgress(added);
		this.store.reopenPiece(pieceId);
	}

	@Override
	public final int getPercent()
	{
		if (this.next == null)
		{
			return super.getPercent();
		}
		// Recurses down the next chain, so the chain reports its highest percent; 40 here and 70
		// in next gives 70.
		return (byte) Math.max(super.getPercent(), this.next.getPercent());
	}
}
