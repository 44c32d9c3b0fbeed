/*
 * Holds an indexed array of fragment tuples, some slots empty, decoded from and encoded to a
 * ByteBuffer in a versioned layout: a version byte, an int, a count, then one tuple record per
 * slot. Decoding numbers each present tuple by its slot and counts the mirrored ones. Copies
 * duplicate the array and its tuples, and equality compares the slots, the mirrored count and the
 * count.
 */
package fragment;

import app.codec2.Serializer;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * V1: Array von FragmentTuple
 */
public class
    FragmentArray
    implements Cloneable
{
    @Override
    public synchronized Object
        clone()
    {
        return copy();
    }

    @Deprecated
    private transient boolean hideEmpty = false;
    private transient short serverCount;

    private FragmentTuple[] tuples;
    private short count;

    private
        FragmentArray( ByteBuffer buf )
    {
        byte version = buf.get();
        assert( version == 1 );
        // The int after the version is read and discarded; write puts 0 in its place.
        buf.getInt();
        count = (short) Serializer.readCount( buf );
        tuples = new FragmentTuple[ count ];
        for (int i = 0; i < count; i++) {
            tuples[i] = FragmentTuple.read( buf );
            if (tuples[i] != null) {
                // Each tuple's number is its slot index, which FragmentTuple.equals and hashCode
                // rely on.
                tuples[i].setNumber( (short) i );
                if (tuples[i].isMirrored())
                    serverCount++;
            }
        }
    }

    private synchronized FragmentArray
        copy()
    {
        try {
            FragmentArray copy = (FragmentArray)super.clone();
            // super.clone shares the tuples array, so a fresh array of copied tuples keeps slot
            // changes in the copy and the original apart.
            copy.tuples = new FragmentTuple[ count ];
            for (int i = 0; i < count; i++) {
                copy.tuples[i] = tuples[i] == null ? null : tuples[i].copy();

            }

            return copy;

        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException( e );
        }
    }

    private synchronized FragmentTuple[]
        nonNullTuples()
    {
        ArrayList<FragmentTuple> res = new ArrayList<FragmentTuple>( count );
        for (int i = 0; i < count; i++) {
            FragmentTuple tuple = tuples[i];
            if (tuple != null)
                res.add( tuple );
        }

        return res.toArray( new FragmentTuple[res.size()] );
    }

    public final void
        write( ByteBuffer buf )
    {
        buf.put( (byte) 1 );
        buf.putInt( 0 );
        Serializer.writeCount( count, buf );
        for (int i = 0; i < count; i++) {
            FragmentTuple tupel = tuples[i];
            // When hideEmpty is set, a non-mirrored tuple with no address is written as an empty
            // slot, so it reads back as null while the count stays the same.
            if (hideEmpty && tupel!= null && !tupel.isMirrored() && tupel.getAddr() == null) {
                tupel = null;
            }
            FragmentTuple.write( tupel,  buf );
        }
    }

    public static FragmentArray
        read( ByteBuffer buf )
    {
        return new FragmentArray( buf );
    }

    @Override
    public int
        hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode( tuples );
        result = prime * result + serverCount;
        result = prime * result + count;
        return result;
    }

    @Override
    public boolean
        equals( Object obj )
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FragmentArray other = (FragmentArray)obj;
        if (!Arrays.equals( tuples, other.tuples ))
            return false;
        if (serverCount != other.serverCount)
            return false;
        if (count != other.count)
            return false;
        return true;
    }

    @Override
    public String
        toString()
    {
        // size counts only present tuples, so five slots with two filled print size=2.
        return "FragmentArray[size=" + nonNullTuples().length + ", serverFrags=" + serverCount + "]";
    }

}
