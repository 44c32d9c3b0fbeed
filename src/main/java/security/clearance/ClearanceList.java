/*
 * Keeps a map from element keys to symmetric keys as two parallel arrays, with the keys kept
 * sorted so that put, get and remove can find a key by binary search. An entry sits at the same
 * index in both arrays, so every change inserts or removes at the same position in each.
 * entriesFor turns the stored values for a requested set of keys into ReadOnlyEntry objects.
 * readFields and computeLength move both arrays to and from a tagged field stream.
 */
package security.clearance;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity.Element;
import events2.ElementEvent;
import app.security.SymmetricKey;
import clearance2.GroupRoom;
import group.Identifiable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import sys.ArrayUtils;

public final class ClearanceList extends Element implements Identifiable
{
	/**
	 * Must stay sorted for Arrays.binarySearch and the same length as values, paired with it index
	 * by index.
	 */
	private ElementKey[] keys = new ElementKey[0];

	private SymmetricKey[] values = new SymmetricKey[0];

	public ClearanceList()
	{
	}

	public ClearanceList( GroupRoom context )
	{
		// The type byte passed here is the same value getTypeId returns.
		super( context, (byte) 0x0a );
		this.keys = new ElementKey[0];
		this.values = new SymmetricKey[0];
	}

	/**
	 * Requested keys with no stored value are skipped, so the result can be shorter than the
	 * input, and it is empty for an empty array.
	 */
	public final Collection<FriendEntry> entriesFor( ElementKey[] keys )
	{
		ArrayList<FriendEntry> l = new ArrayList<FriendEntry>();
		SymmetricKey k;

		for ( ElementKey key : keys )
		{
			k = this.get( key );

			if ( k != null )
				l.add( new ReadOnlyEntry( key, k ) );
		}

		return l;
	}

	@Override
	public final String getDisplayName()
	{
		return "Password";
	}

	public final void put( ElementKey key, SymmetricKey value )
	{
		int p = Arrays.binarySearch( this.keys, key );

		// For an existing key the values array is cloned before the write, so an array reference
		// taken earlier keeps the old value; keys stay unchanged.
		if ( p >= 0 )
		{
			this.values = this.values.clone();
			this.values[p] = value;
		}

		else
		{
			// Decodes the insertion point: for keys [A, C] and key B, binarySearch returns -2, so
			// p = 1 and both arrays grow to length 3 with B at index 1, which keeps the keys
			// sorted.
			p = -p - 1;
			this.keys = ArrayUtils.insertAt( this.keys, key, p, new ElementKey[this.keys.length + 1] );
			this.values = ArrayUtils.insertAt( this.values, value, p, new SymmetricKey[this.values.length + 1] );
		}
	}

	public final void remove( ElementKey user )
	{
		// A key that is not present leaves both arrays untouched.
		int index = Arrays.binarySearch( this.keys, user );

		if ( index >= 0 )
		{
			this.keys = ArrayUtils.removeAt( this.keys, index, new ElementKey[this.keys.length - 1] );
			this.values = ArrayUtils.removeAt( this.values, index, new SymmetricKey[this.values.length - 1] );
		}
	}

	public final SymmetricKey get( ElementKey user )
	{
		int p = Arrays.binarySearch( this.keys, user );
		// Returns null for a key that was never put or has since been removed.
		return p < 0 ? null : this.values[p];
	}

	@Override
	public final ElementEvent getDefaultHandler()
	{
		return new ElementEvent( this, null, app.access.ElementEvent.CLEARANCE_LIST_UPDATE );
	}

	@Override
	public final short getTypeId()
	{
		return 0x0a;
	}

	/*
	 * Serializable
	 */

	private final static int KEYS = 0x00322df4;

	private final static int VALUES = 0x0596b8f7;

	@Override
	public final int readFields( ByteBuffer buffer )
	{
		int l = super.readFields( buffer );

		byte c = buffer.get();
		int t, mark, position;

		for ( byte i = 0; i < c; i++ )
		{
			t = Serializer.readTag(buffer);
			mark = buffer.getInt();
			position = buffer.position();

			switch ( mark )
			{
				case KEYS:
					int count = Serializer.readCount( buffer );
					// Keys are stored in the order they are read, so the stream must carry them
					// already sorted and in the same order as VALUES for get to pair them
					// correctly.
					this.keys = new ElementKey[count];

					for ( int a = 0; a < count; a++ )
					{
						ElementKey id = ElementKey.read( buffer );
						this.keys[a] = id;
					}

					break;

				case VALUES:
					count = Serializer.readCount( buffer );
					this.values = new SymmetricKey[count];

					for ( int a = 0; a < count; a++ )
					{
						SymmetricKey key = SymmetricKey.deserialize( buffer );
						this.values[a] = key;
					}

					break;

				default:
					// Unrecognised field ids are kept through addExtraField rather than dropped.
					this.addExtraField( buffer, t, mark, l );
			}

			this.finishField( buffer, position, t, mark );
		}

		return l + 1;
	}

	@Override
	public final int computeLength( ByteBuffer buffer, ByteBuffer temp )
	{
		byte typeMark = 0;
		int len = super.computeLength( buffer, temp );

		int baseHeaderBookmark = this.writeLengthPlaceholder( buffer );
		int headerOffset = this.writeLengthPlaceholder( temp );
		int bookmark;

		// Each field written adds one to typeMark, which writeExtraFields receives as the field
		// count.
		if ( this.values != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( temp, VALUES );
			Serializer.writeCount( this.values.length, temp );

			for ( SymmetricKey value : this.values )
				value.writeTo( temp );

			patchLength( temp, bookmark );
		}

		if ( this.keys != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( temp, KEYS );
			Serializer.writeCount( this.keys.length, temp );

			for ( ElementKey id : this.keys )
				id.write( temp );

			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, (byte) 0, baseHeaderBookmark, len );
		writeExtraFields( temp, typeMark, headerOffset, len );
		return len + 1;
	}
}
