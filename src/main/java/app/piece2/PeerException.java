/*
 * Checked exception carrying the PieceDownload that raised it, so callers can finish that peer.
 */
package app.piece2;

public final class PeerException extends Exception
{
	private PieceDownload peer;
	public PeerException(PieceDownload peer)
	{
		this.peer = peer;
	}


	public final PieceDownload getPeer()
	{
		return peer;
	}
}
