/*
 * Handles the yes/no answer of a remote check for one piece. A true answer publishes a reference
 * to that piece to the cache listeners under the given key, sized by the upload progress length.
 * Protocol errors are logged as warnings, while connection errors and false answers are ignored.
 */
package listeners;

import app.fault.AbortException;
import lombok.SneakyThrows;
import app.access.KeyPair;
import app.blob.UploadProgress;
import app.domain.DomainApplication;
import blobs.Piece;
import request.BooleanCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import store.content.ReferenceContent;

final class CheckCallback implements BooleanCallback {

  final FolderManager folderManager;
  private final Piece item;
  private final KeyPair key;
  private final UploadProgress account;

  CheckCallback(FolderManager folderManager, Piece itemw,
      KeyPair k, UploadProgress account) {
    this.folderManager = folderManager;
    this.item = itemw;
    this.key = k;
    this.account = account;
  }

  public final void onProtocolError(RemoteException paramRemoteException) {
    FolderManager.log.warn(
        "Could not check " + this.item, paramRemoteException);
  }

  public final void onConnectionError(
      ChainedIOException paramIOException) {
  }

  /**
   * Lombok's SneakyThrows lets an AbortException from the notification escape without being
   * declared.
   */
  @SneakyThrows(AbortException.class)
  public final void onBooleanValue(boolean paramBoolean) {
    if (paramBoolean)
      DomainApplication.getCache().notifyListeners(new KeyPair[]{this.key},
          new ReferenceContent(this.item, this.account.getLength()));
  }
}
