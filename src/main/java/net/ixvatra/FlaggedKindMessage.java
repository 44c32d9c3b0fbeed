/*
 * Remote error 5808 whose body is a flag byte followed by a DataCenter, read and written in that
 * order. Neither block message's readError maps 5808, so such errors go through the inherited
 * decoding.
 */
package net.ixvatra;

import net.jalriro.address.DataCenter;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

public final class FlaggedKindMessage extends RemoteException {
    private DataCenter kind;
    private byte flag;
    
    public FlaggedKindMessage(ByteBuffer bb) {
        super(bb);
    }
    
    @Override
    protected final void readCustomData(ByteBuffer bb, int len) {
        this.flag = bb.get();
        this.kind = DataCenter.read(bb);
    }

    @Override
    protected final void writeCustomData(ByteBuffer bb) {
        bb.put(this.flag);
        this.kind.write(bb);
    }
    
    @Override
    public final short getTypeId() {
        return 5808;
    }
    
}
