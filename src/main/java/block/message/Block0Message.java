/*
 * Reply to a piece request, with type 1, carrying one optional Block. On the wire the
 * ResponseMessage header comes first. A byte 0x00 then means no block, and 0x01 is followed by the
 * Block.write output; the reader treats any nonzero byte as present. handle passes the result,
 * null included, to the Block0Handler callback.
 */
package block.message;

import app.block.Block;
import block.driver.Block0Handler;

import java.nio.ByteBuffer;

public class Block0Message extends BlockMessageBase {
    private Block result;
    @Override
    public final void handle(Object callback) {
        ((Block0Handler) callback).elementUpdated(this.result);
    }
    
    public Block0Message(Block result) {
        this.result = result;
    }
    
    @Override
    public final byte getType() {
        return 1;
    }
    
    /**
     * super(bb) has to consume the header first so that the presence byte is the next byte read.
     */
    public Block0Message(ByteBuffer bb) {
        super(bb);
        assert bb != null;
        
        if (bb.get() == 0x00) {
            result = null;
        } else {
            result = Block.read(bb);
        }
    }
    
    @Override
    public void toBytes(ByteBuffer bb) {
        super.toBytes(bb);
        assert bb != null;
        
        if (this.result == null) {
            bb.put((byte) 0x00);
        }
        else {
            bb.put((byte) 0x01);
            this.result.write(bb);
        }
    }
    
    @Override
    public String toString() {
        String rv = super.toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tblock0: ").append(this.result).append("\n").toString();
        return rv;
    }
}
