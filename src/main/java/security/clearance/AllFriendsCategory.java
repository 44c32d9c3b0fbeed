package security.clearance;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.entity.SessionView;
import app.meta.api.KeyResolver;
import app.security.SymmetricKey;
import clearance2.GroupRoom;
import errors.ElementException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * The category of all the friends of a user: everyone whose grant is in the user's room. The room
 * keeps the category's key as its first grant (getAccessKey).
 */
public class AllFriendsCategory extends FriendCategory
{
	private ElementKey room;

	public AllFriendsCategory( ElementKey user, SessionView session, KeyResolver keys )
	{
		super( user, keys.resolveKey( (byte) 61 ), session );
	}

	/** The entry the room keeps for this category: its key and base key. */
	public final KeyedEntry getAccessKey()
	{
		return new KeyedEntry( this.elementKey, this.getKey() );
	}

	/** The room whose friends make up this category. */
	public final void addRoom( GroupRoom room ) throws ElementException
	{
		this.room = room.elementKey;
	}

	@Override
	protected final SymmetricKey getKeyPath( GroupRoom existing )
	{
		return existing.getAccessList().getValue( this.elementKey );
	}

	@Override
	public final Collection<ElementKey> collectRefs( HashSet<ElementKey> refs )
	{
		if ( this.room != null )
			refs.add( this.room );

		return null;
	}

	/** The user and every holder of a grant in the user's room. */
	@Override
	public final Collection<ElementKey> listKeys()
	{
		Collection<ElementKey> keys = new ArrayList<ElementKey>();
		keys.add( this.getUser() );
		GroupRoom info = this.getSessionInfo();

		if ( info != null )
			for ( ElementKey key : info.getAccessList().getKeys() )
				if ( !keys.contains( key ) )
					keys.add( key );

		return keys;
	}

	@Override
	public final short getTypeId()
	{
		return 61;
	}

	/*
	 * Serializable
	 */

	public AllFriendsCategory()
	{
	}

	private final static int ROOM = 3506395;

	@Override
	public final int readFields( ByteBuffer buffer )
	{
		int l = super.readFields( buffer );
		byte c = buffer.get();

		for ( byte i = 0; i < c; i++ )
		{
			int t = app.codec2.Serializer.readTag( buffer );
			int mark = buffer.getInt();
			int position = buffer.position();

			if ( mark == ROOM )
				this.room = ElementKey.read( buffer );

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

		if ( this.room != null )
		{
			count++;
			int bookmark = writeHeaderPlaceholder( temp, ROOM );
			this.room.write( temp );
			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, (byte) 0, headerBookmark, len );
		writeExtraFields( temp, count, tempBookmark, len );
		return len + 1;
	}
}
