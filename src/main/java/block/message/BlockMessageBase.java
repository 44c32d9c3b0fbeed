/*
 * Base for reply messages. The buffer constructor lets ResponseMessage read its part before
 * subclasses read their own fields.
 */
package block.message;

import app.common.ResponseMessage;

import java.nio.ByteBuffer;

/**
 * Kantaluokka BlockProxy-vastausviesteille
 */
public abstract class BlockMessageBase extends ResponseMessage {

    public BlockMessageBase() {
    }
    
    public BlockMessageBase(ByteBuffer bin) {
        super(bin);
    }
    
    @Override
    public void toBytes(ByteBuffer bout) {
        super.toBytes(bout);
    }

}
