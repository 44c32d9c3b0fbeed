package security.clearance;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.entity.SessionView;
import app.security.SymmetricKey;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * A category of friends that its user named. The user's own access list holds its key (getId).
 */
public class NamedFriendCategory extends FriendCategory
{
	private String name;

	public NamedFriendCategory( ElementKey user, String name, SessionView session )
	{
		super( user, session.getKeyResolver().resolveKey( (byte) 9 ), session );
		this.name = name;
	}

	/** The entry the access list keeps for this category: its key and base key. */
	public final KeyedEntry getId()
	{
		return new KeyedEntry( this.elementKey, this.getKey() );
	}

	@Override
	protected final SymmetricKey getKeyPath( GroupRoom room )
	{
		return room.getAccessList().getValue( this.elementKey );
	}

	@Override
	public final Collection<ElementKey> collectRefs( HashSet<ElementKey> refs )
	{
		refs.add( this.getUser() );
		return null;
	}

	@Override
	public final Collection<ElementKey> listKeys()
	{
		Collection<ElementKey> keys = new ArrayList<ElementKey>( 1 );
		keys.add( this.getUser() );
		return keys;
	}

	@Override
	public final short getTypeId()
	{
		return 9;
	}

	@Override
	public String toString()
	{
		return this.name;
	}

	/*
	 * Serializable
	 */

	public NamedFriendCategory()
	{
	}

	private final static int NAME = 3373707;

	@Override
	public final int readFields( ByteBuffer buffer )
	{
		int l = super.readFields( buffer );
		byte c = buffer.get();

		for ( byte i = 0; i < c; i++ )
		{
			int t = Serializer.readTag( buffer );
			int mark = buffer.getInt();
			int position = buffer.position();

			if ( mark == NAME )
				this.name = Serializer.readString( buffer );

			else
				this.addExtraField( buffer, t, mark, l );

			this.finishField( buffer, position, t, mark );
		}

		return l + 1;
	}

	@Override
	public final int computeLength( ByteBuffer buffer, ByteBuffer temp )
	{
		byte count = 0;
		int len = super.computeLength( buffer, temp );
		int headerBookmark = this.writeLengthPlaceholder( buffer );
		int tempBookmark = this.writeLengthPlaceholder( temp );

		if ( this.name != null )
		{
			count++;
			int bookmark = writeHeaderPlaceholder( temp, NAME );
			Serializer.writeString( this.name, temp );
			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, (byte) 0, headerBookmark, len );
		writeExtraFields( temp, count, tempBookmark, len );
		return len + 1;
	}
}
