/*
 * Base for the request messages. Every subclass reports blockProxyType as its kind and adds its
 * fields after RoutedMessage's bytes.
 */
package block.message;

import app.common.RoutedMessage;

import java.nio.ByteBuffer;

/**
 * Kantaluokka BlockProxy-viesteille
 */
public abstract class BlockMessage extends RoutedMessage {

    public BlockMessage() {
    }
    
    @Override
    public final byte getKind() {
        return BlockMessageType.blockProxyType;
    }
    
    @Override
    public void toBytes(ByteBuffer bout) {
        super.toBytes(bout);
    }

}
