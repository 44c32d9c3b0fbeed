/*
 * Receives a location reply: the piece entry, download permission and table carried by
 * PieceLocationMessage.
 */
package request;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.PieceEntry;
import net.talletra.ResponseHandler;

public interface PieceLocationCallback extends ResponseHandler
{
  public void onPieceLocation(PieceEntry descriptor, PieceDownloadPermission location, PieceTable mapping);
}
