/*
 * Callback given the Block, possibly null, from a Block0Message reply.
 */
package block.driver;

import app.block.Block;
import net.talletra.ResponseHandler;

public interface Block0Handler extends ResponseHandler {
    
    void elementUpdated(Block bucketBlock);
}
