package app.upload2;

import app.access.KeyPair;
import store.content.Content;
import store.content.SingleChunkContent;

/**
 * Upload listener event callbacks.
 */
public interface UploadListener {

  /**
   * Called for each uploaded file.
   * 
   * @param file The uploaded file.
   * @param content The content of the file.
   */
  public void onUploaded(KeyPair file, Content content);


  /**
   * Called when a file has been described.
   * 
   * @param file The described file.
   * @param content The content of the file.
   */
  public void onDescribed(KeyPair file, SingleChunkContent content);

}
