/*
 * Sink that takes one UploadListener and calls onUploaded for each key pair, always with the same
 * content. UploadManager hands it to its weak listener set, so each registered listener receives
 * the whole batch in array order.
 */
package app.upload2;

import app.access.KeyPair;
import store.content.Content;
import sys.Sink;

/**
 * Upload listener notification task.
 */
final class NotifyFilesTask
implements Sink {

  private final KeyPair[] files;
  private final Content source;

  final UploadManager owner;



  NotifyFilesTask(UploadManager manager, KeyPair[] files, Content content) {
    super();
    this.owner = manager;
    this.files = files;
    this.source = content;
  }

  @Override
  public final void accept(Object element) {
    UploadListener listener = (UploadListener) element;
    for (KeyPair file : this.files) {
      listener.onUploaded(file, this.source);
    }
  }
}
