/*
 * Parses buffers into messages, but as written both branches throw UnknownMessageException
 * carrying the type byte, which is peeked without moving the position.
 */
package app.common;

import java.nio.ByteBuffer;

/**
 * Simple parser.
 *
 */
public final class MessageParser {

  public static MessageParser instance;

  public static Message2 parseMessage(ByteBuffer buffer) {

    if (instance != null) {
    	throw new UnknownMessageException(Message2.peekType(buffer));
    }
    else {
    	throw new UnknownMessageException(Message2.peekType(buffer));
    }
  }
}
