/*
 * Represents one fragment entry: a flag byte, a Hash40 key and, depending on the flags, a storage
 * node id and an address, plus a number set by the owning array. read picks the fields to decode
 * from the layout bits of the flag byte, and write emits them in the same order. A record whose
 * flag byte is 0 stands for an absent tuple in both directions.
 */
package fragment;

import address.Address2;

import app.codec2.ByteFlags;

import codec.Int32Value;

import hashing.Hash40;

import java.nio.ByteBuffer;

import app.resources.Messages;

import protocol.BaseRuntimeException;

public class
    FragmentTuple
    implements Cloneable
{
    @Override
    public Object
        clone()
    {
        return copy();
    }

    /**
     * Stays -1 until setNumber assigns the slot index.
     */
    private short number = -1;
    private byte flags;
    private Hash40 key;
    private Int32Value storageNodeId;
    private Address2 addr;

    private FragmentTuple( byte flags, Hash40 key, Int32Value storageNodeId, Address2 addr )
    {
        this.flags = flags;
        this.key = key;
        this.storageNodeId = storageNodeId;
        this.addr = addr;
    }

    public final void
        setNumber( short n )
    {
        number = n;
    }

    public final boolean
        isMirrored()
    {
        // Bit 0x04 marks a mirrored tuple, so flags 6 give true and flags 2 give false.
        return ((long) flags & 0x04L) != 0L;
    }

    public final Address2
        getAddr()
    {
        return addr;
    }

    @Override
    public String
        toString()
    {
        return "Tupel[number=" + number + ", flags=" + flags + ", storageNodeId=" + storageNodeId + ", addr=" + addr + ", key: " + key + "]";
    }

    public final FragmentTuple
        copy()
    {
        try {
            // Object.clone is shallow, so the copy shares the key, node id and address objects
            // with the original.
            return (FragmentTuple)super.clone();

        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException( e );
        }
    }

    private boolean
        hasFlag( byte flag )
    {
        return ByteFlags.isSet( flags, flag );
    }

    public static void
        write( FragmentTuple tuple, ByteBuffer buf )
    {
        if (tuple == null) {
            // A lone zero byte marks an empty slot, which read turns back into null.
            buf.put( (byte) 0 );

        } else {
            boolean hasLocations = tuple.hasFlag( (byte) 16 );
            // After the flag byte come the key, then the address if bit 8 is set or else the node
            // id if bit 2 is set, then the address if bit 16 is set.
            byte flags = ByteFlags.set( tuple.flags, (byte) 16, hasLocations );
            buf.put( flags );
            tuple.key.writeTo( buf );

            if (tuple.hasFlag( (byte) 8 )) {
                tuple.addr.write( buf );
            } else if ((tuple.flags & 0x02) != 0) {
                assert( !ByteFlags.isSet( tuple.flags, (byte) 8 ) );
                tuple.storageNodeId.write( buf );
            }

            if (hasLocations) {
                tuple.addr.write( buf );
            }
        }
    }

    public static FragmentTuple
        read( ByteBuffer buf )
    {
        FragmentTuple tupel;

        byte flags = buf.get();
        if (flags == 0) {
            tupel = null;
        } else {
            // the upper flag bits do not affect the layout
            byte layout = ByteFlags.set( flags, (byte) 32, false );
            // Only the low bits remain after this step; for flags 0x46, bit 64 is dropped, the
            // layout is 6, and a key and a node id are read.
            layout = ByteFlags.clear( layout, 64 );
            layout = ByteFlags.clear( layout, -128 );
            switch (layout) {
                // A non-zero flag byte holding only upper bits, such as 32, lands here and carries
                // just a key.
                case 0 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), null, null );
                    break;

                case 2 :
                case 6 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), Int32Value.read( buf ), null);
                    break;

                case 4 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), null, null );
                    break;

                case 10 :
                case 12 :
                case 14 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), null, Address2.read( buf ));
                    break;

                case 18 :
                case 22 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), Int32Value.read( buf ), Address2.read( buf ));
                    break;

                case 20 :
                    tupel = new FragmentTuple( flags, Hash40.read( buf ), null, Address2.read( buf ));
                    break;

                // Any other layout, such as 8 alone, has no decoding and fails with an exception
                // carrying the raw flags.
                default :
                    throw new BaseRuntimeException( Messages.translate("FragmentTupel.0") + flags);
            }
        }
        return tupel;
    }

    @Override
    public int
        hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only number and key take part, matching equals; flags, node id and address are ignored.
        result = prime * result + number;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean
        equals( Object obj )
    {
        if (!(obj instanceof FragmentTuple))
            return false;
        FragmentTuple value = (FragmentTuple)obj;
        return value.number == number && value.key.equals( key );
    }

}
