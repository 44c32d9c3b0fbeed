package security.clearance;

import app.access.ElementKey;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ConnectionError;
import java.nio.ByteBuffer;
import java.util.Arrays;
import messaging.delivery.Delivery;

/**
 * One node that a friend's clearance reaches, with the private key that opens it when there is
 * one. The kind tells an exact grant from a default one; any other entry is a child grant.
 * Layout: kind, node key, role, then a 0/1 byte and the private key.
 */
public class FriendEntry implements Delivery
{
	public static final byte CHILD = 0;

	public static final byte EXACT = 1;

	public static final byte DEFAULT = 2;

	private final ElementKey user;

	private final byte kind;

	private final short role;

	private PrivateKey privateKey;

	public FriendEntry( ElementKey user )
	{
		this( user, CHILD );
	}

	public FriendEntry( ElementKey user, byte kind )
	{
		this( user, kind, null, (short) 0 );
	}

	public FriendEntry( ElementKey user, byte kind, PrivateKey privateKey, short role )
	{
		this.user = user;
		this.kind = kind;
		this.privateKey = privateKey;
		this.role = role;
	}

	/** The node this entry is for. */
	public final ElementKey getUser()
	{
		return this.user;
	}

	/** The folder this entry opens: its node. */
	public final ElementKey getFolderKey()
	{
		return this.user;
	}

	public final boolean isExact()
	{
		return this.kind == EXACT;
	}

	public final boolean isDefault()
	{
		return this.kind == DEFAULT;
	}

	/** The private key that opens the folder, or null for an entry that grants no key. */
	public final PrivateKey getPrivateKey()
	{
		return this.privateKey;
	}

	public final PrivateKey getStore()
	{
		return this.privateKey;
	}

	/** Gives the entry a new private key, as when the folder is locked anew. */
	public final void setKey( PrivateKey privateKey )
	{
		this.privateKey = privateKey;
	}

	/** An entry that may be written out; this one already can. */
	public FriendEntry asWritable()
	{
		return this;
	}

	@Override
	public boolean accepts( ElementKey id )
	{
		return this.user.equals( id );
	}

	/**
	 * Opens the folder with this entry's private key. An entry without a key cannot fill it.
	 */
	@Override
	public void deliver( Element element ) throws ConnectionError
	{
		if ( this.privateKey == null )
			throw new ConnectionError( element );

		( (EncryptedFolder) element ).unlockWithSecret( this.privateKey );
	}

	public void writeTo( ByteBuffer buffer )
	{
		buffer.put( this.kind );
		this.user.write( buffer );
		buffer.putShort( this.role );

		if ( this.privateKey == null )
			buffer.put( (byte) 0 );

		else
		{
			buffer.put( (byte) 1 );
			this.privateKey.writeTo( buffer );
		}
	}

	public static FriendEntry read( ByteBuffer buffer )
	{
		byte kind = buffer.get();
		ElementKey user = ElementKey.read( buffer );
		short role = buffer.getShort();
		PrivateKey key = buffer.get() == 1 ? new PrivateKey( buffer ) : null;
		return new FriendEntry( user, kind, key, role );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj == null || obj.getClass() != this.getClass() )
			return false;

		FriendEntry other = (FriendEntry) obj;
		return this.user.equals( other.user ) && this.kind == other.kind && this.role == other.role
				&& ( this.privateKey == null ? other.privateKey == null : this.privateKey.equals( other.privateKey ) );
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode( new Object[] { this.user, this.kind, this.role } );
	}

	@Override
	public String toString()
	{
		return "FriendEntry " + this.user + ( this.isExact() ? " exact" : this.isDefault() ? " default" : "" );
	}
}
