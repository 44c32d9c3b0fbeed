/*
 * IOException naming the piece hash whose download failed, with the underlying error as its cause.
 */
package app.piece2;

import app.piece.PieceHash;

import java.io.IOException;

public final class DownloadFailedException extends IOException
{
	public DownloadFailedException(PieceHash h, Exception cause)
	{
	  super("Failed to download "+h, cause);
  }
}
