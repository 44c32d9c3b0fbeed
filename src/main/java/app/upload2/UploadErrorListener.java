/*
 * Callback contract for reporting a failed upload together with its cause.
 */
package app.upload2;

import app.access.KeyPair;
import store.content.Content;

/**
 * Handles upload errors.
 */
public interface UploadErrorListener {

  public void onUploadFailed(KeyPair key, Content content, Exception e);

}
