/*
 * Reply to a piece upload, with type 3, carrying an optional SignedHeader that handle passes to a
 * BlockConfirmationHandler. The encoding mirrors Block0Message: the base header, then a presence
 * byte of 0x00 for null, or 0x01 followed by SignedHeader.write. Decoding accepts any nonzero byte
 * as present.
 */
package block.message;

import app.block.SignedHeader;
import block.driver.BlockConfirmationHandler;

import java.nio.ByteBuffer;

public class BlockConfirmationMessage extends BlockMessageBase {
    private SignedHeader blockConfirmation;
    @Override
    public final void handle(Object callback) {
        ((BlockConfirmationHandler) callback).handleConfirmation(this.blockConfirmation);
    }
    
    public BlockConfirmationMessage(SignedHeader blockConfirmation) {
        this.blockConfirmation = blockConfirmation;
    }
    
    @Override
    public final byte getType() {
        return 3;
    }
    
    /**
     * Reads in the order toBytes writes: base header, presence byte, then the header if it is
     * present.
     */
    public BlockConfirmationMessage(ByteBuffer bb) {
        super(bb);
        assert bb != null;
        
        if (bb.get() == 0x00) {
            blockConfirmation = null;
        } else {
            blockConfirmation = SignedHeader.read(bb);
        }
    }
    
    @Override
    public void toBytes(ByteBuffer bb) {
        super.toBytes(bb);
        assert bb != null;
        
        // A null confirmation still costs one byte so that the reader can tell it apart from a
        // present one.
        if (this.blockConfirmation == null) {
            bb.put((byte) 0x00);
        }
        else {
            bb.put((byte) 0x01);
            this.blockConfirmation.write(bb);
        }
    }
    
    @Override
    public String toString() {
        String rv = super.toString();
        rv = new StringBuilder(String.valueOf(rv)).append("\t\tblockconfirmation0: ").append(this.blockConfirmation).append("\n").toString();
        return rv;
    }
}
