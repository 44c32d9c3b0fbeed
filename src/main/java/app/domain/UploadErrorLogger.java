/*
 * UploadErrorListener that logs each failed upload as a warning, giving the key pair, the content
 * and the exception with its stack trace.
 */
package app.domain;

import app.access.KeyPair;
import app.upload2.UploadErrorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import store.content.Content;

public class UploadErrorLogger
implements UploadErrorListener
{

  private static final Logger log = LoggerFactory.getLogger(UploadErrorLogger.class);


  @Override
  public final void onUploadFailed(KeyPair key, Content content, Exception oops) {
    log.warn("Failed to upload " + key + " - " + content, oops);
  }
}
