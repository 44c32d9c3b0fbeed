/*
 * Records the owner id and lock mode for an element key; the ByteBuffer constructor reads key,
 * owner and mode in that order.
 */
package app.locks;

import app.access.ElementKey;

import java.nio.ByteBuffer;

public final class LockRecord {

    public ElementKey key;
    public int ownerId;
    public int lockMode;
    public LockRecord(ElementKey key, int ownerId, int lockMode){
        this.key = key;
        this.ownerId = ownerId;
        this.lockMode = lockMode;
    }
    public LockRecord(ByteBuffer bb){
        key = ElementKey.read(bb);
        ownerId = bb.getInt();
        lockMode = bb.getInt();
    }

    @Override
    public final int hashCode(){
        return key.hashCode();
    }

    @Override
    public final boolean equals(Object o){
        LockRecord u = (LockRecord) o;

        // All three fields must match, while hashCode uses the key alone.
        // TransactionContext.getMeta relies on this to detect a conflicting cached element.
        return u.key.equals(key) && u.ownerId == ownerId && u.lockMode == lockMode;
    }

    @Override
    public final String toString(){
        return "lock " + key + ", " + ownerId + ", " + lockMode;
    }
}
