package security.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.EncryptedFolder;
import app.security.SymmetricKey;
import clearance2.GroupRoom;
import errors.ConnectionError;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import lombok.SneakyThrows;

/**
 * A set of friends that folders are shared with. The category is encrypted with its base key,
 * which each member finds its own way (getKeyPath). It keeps one entry for each folder it was
 * given, with the private key that opens the folder, and the grants (keyed entries) it holds.
 */
public abstract class FriendCategory extends Element
{
	/** The key this category was made with; read categories have it once decrypted (getKey). */
	protected SymmetricKey baseKey;

	private ArrayList<FriendEntry> friends;

	private KeyedEntry[] entries;

	protected FriendCategory()
	{
	}

	protected FriendCategory( ElementKey user, ElementKey key, SessionView session )
	{
		this( user, key, SymmetricKey.createDefault(), session );
	}

	private FriendCategory( ElementKey user, ElementKey key, SymmetricKey baseKey, SessionView session )
	{
		super( user, baseKey, key, session );
		this.baseKey = baseKey;
		this.friends = new ArrayList<FriendEntry>();
		this.entries = new KeyedEntry[0];
	}

	/** The key of this category as a member finds it in the given room; null if it can't. */
	protected abstract SymmetricKey getKeyPath( GroupRoom room );

	/** Adds the keys that this category refers to; returns the targets found, or null. */
	public abstract Collection<ElementKey> collectRefs( HashSet<ElementKey> refs );

	/** The members of this category. */
	public abstract Collection<ElementKey> listKeys() throws ConnectionError;

	public final Collection<ElementKey> getMembers() throws ConnectionError
	{
		return this.listKeys();
	}

	/** The rights this category shares: its user and itself. */
	public final KeyPair getPair()
	{
		return new KeyPair( this.getUser(), this.elementKey );
	}

	public final SymmetricKey getCryptoKey()
	{
		return this.getKey();
	}

	/** A room hands the category its key. */
	@SneakyThrows(ConnectionError.class)
	public void applyElement( Element element )
	{
		if ( element instanceof GroupRoom )
		{
			SymmetricKey key = this.getKeyPath( (GroupRoom) element );

			if ( key != null )
				this.decryptWithKey( key );
		}
	}

	@Override
	public void assignFrom( Element element )
	{
		this.applyElement( element );
	}

	/*
	 * Grants
	 */

	public final synchronized KeyedEntry[] getEntries()
	{
		return this.entries == null ? new KeyedEntry[0] : this.entries.clone();
	}

	/** Adds a grant; one of the same key is replaced. */
	protected final synchronized void assignCertificate( KeyedEntry certificate )
	{
		KeyedEntry[] current = this.getEntries();

		for ( int i = 0; i < current.length; i++ )
		{
			if ( current[i].getKey().equals( certificate.getKey() ) )
			{
				current[i] = certificate;
				this.entries = current;
				return;
			}
		}

		KeyedEntry[] grown = new KeyedEntry[current.length + 1];
		System.arraycopy( current, 0, grown, 0, current.length );
		grown[current.length] = certificate;
		this.entries = grown;
	}

	/** Drops a grant; false if the category did not hold it. */
	protected final synchronized boolean removeCertificate( KeyedEntry certificate )
	{
		KeyedEntry[] current = this.getEntries();

		for ( int i = 0; i < current.length; i++ )
		{
			if ( current[i].equals( certificate ) )
			{
				KeyedEntry[] shrunk = new KeyedEntry[current.length - 1];
				System.arraycopy( current, 0, shrunk, 0, i );
				System.arraycopy( current, i + 1, shrunk, i, current.length - i - 1 );
				this.entries = shrunk;
				return true;
			}
		}

		return false;
	}

	/*
	 * Folders
	 */

	public final synchronized ArrayList<FriendEntry> getFriends()
	{
		return this.friends == null ? new ArrayList<FriendEntry>() : new ArrayList<FriendEntry>( this.friends );
	}

	/** The entry of the given folder, or null. */
	public final synchronized FriendEntry keyFor( ElementKey folder )
	{
		if ( this.friends != null )
			for ( FriendEntry entry : this.friends )
				if ( entry.getFolderKey().equals( folder ) )
					return entry;

		return null;
	}

	/** Gives the folder's private key to this category's members. */
	public void addPending( EncryptedFolder folder, PrivateKey privateKey, short role )
	{
		this.addPending( folder.elementKey, privateKey, role );
	}

	protected final synchronized void addPending( ElementKey folderKey, PrivateKey privateKey, short role )
	{
		if ( this.friends == null )
			this.friends = new ArrayList<FriendEntry>();

		this.removePending( folderKey );
		this.friends.add( new FriendEntry( folderKey, FriendEntry.CHILD, privateKey, role ) );
	}

	/** Lets the members see the folder without giving them its key. */
	public final void grantAccess( EncryptedFolder folder )
	{
		this.addPending( folder.elementKey, null, (short) 0 );
	}

	/** Takes the folder away from this category; false if it had no entry. */
	public boolean removePending( EncryptedFolder folder )
	{
		return this.removePending( folder.elementKey );
	}

	protected final synchronized boolean removePending( ElementKey folderKey )
	{
		FriendEntry entry = this.keyFor( folderKey );
		return entry != null && this.friends.remove( entry );
	}

	/*
	 * Serializable
	 */

	private final static int FRIENDS = -600094315;

	private final static int ENTRIES = -1591573360;

	@Override
	public int readFields( ByteBuffer buffer )
	{
		int l = super.readFields( buffer );
		byte c = buffer.get();

		for ( byte i = 0; i < c; i++ )
		{
			int t = Serializer.readTag( buffer );
			int mark = buffer.getInt();
			int position = buffer.position();

			switch ( mark )
			{
				case FRIENDS:
				{
					int size = Serializer.readCount( buffer );
					this.friends = new ArrayList<FriendEntry>( size );

					for ( int a = 0; a < size; a++ )
						this.friends.add( FriendEntry.read( buffer ) );

					break;
				}

				case ENTRIES:
				{
					int size = Serializer.readCount( buffer );
					this.entries = new KeyedEntry[size];

					for ( int a = 0; a < size; a++ )
						this.entries[a] = KeyedEntry.read( buffer );

					break;
				}

				default:
					this.addExtraField( buffer, t, mark, l );
			}

			this.finishField( buffer, position, t, mark );
		}

		return l + 1;
	}

	@Override
	public int computeLength( ByteBuffer buffer, ByteBuffer temp )
	{
		byte count = 0;
		int len = super.computeLength( buffer, temp );
		int headerBookmark = this.writeLengthPlaceholder( buffer );
		int tempBookmark = this.writeLengthPlaceholder( temp );
		int bookmark;

		// Both lists are secret, so they go to the encrypted part.
		if ( this.friends != null )
		{
			count++;
			bookmark = writeHeaderPlaceholder( temp, FRIENDS );
			Serializer.writeCount( this.friends.size(), temp );

			for ( FriendEntry entry : this.friends )
				entry.writeTo( temp );

			patchLength( temp, bookmark );
		}

		if ( this.entries != null )
		{
			count++;
			bookmark = writeHeaderPlaceholder( temp, ENTRIES );
			Serializer.writeCount( this.entries.length, temp );

			for ( KeyedEntry entry : this.entries )
				entry.write( temp );

			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, (byte) 0, headerBookmark, len );
		writeExtraFields( temp, count, tempBookmark, len );
		return len + 1;
	}
}
