/*
 * MessageFactory that maps the upload packet codes 1215 and 1216 to new UploadItem and
 * UploadListMessage instances. register() must be called to add it to the MessageFactory registry.
 */
package app.upload2;

import app.serial.reader.BaseMessage;
import app.serial.reader.MessageFactory;
import codec4.Encodable;
import upload.protocol.UploadItem;
import upload.protocol.UploadListMessage;

/**
 * Network protocol packet codecs for upload package.
 */
public final class PacketCodecRegistry
extends MessageFactory {

  @Override
  public final Encodable findFactory(short key) {
    BaseMessage message = null;

    switch (key) {
    case 1215:
      message = new UploadItem();
      break;

    case 1216:
      message = new UploadListMessage();
      break;
    }

    // Any other code falls through the switch and returns null.
    return message;
  }


  /**
   * Registers this factory.
   */
  public static void register() {
    MessageFactory.register(new PacketCodecRegistry());
  }

}
