/*
 * Receives a descriptor reply: the piece entry, blob, permission and table carried by a
 * PieceRequestMessage.
 */
package request;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.Blob;
import blobs.PieceEntry;
import net.talletra.ResponseHandler;

public interface PieceDescriptorCallback extends ResponseHandler
{
  void onPieceDescriptor(PieceEntry desc, Blob head, PieceDownloadPermission accountPerm, PieceTable info);
}
