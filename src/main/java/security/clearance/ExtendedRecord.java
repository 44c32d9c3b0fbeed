/*
 * Represents a record between a user and a peer that holds an encrypted copy of its base key and a
 * set of pending folder links. At construction the base key is sealed with the peer's public key
 * into an EncryptedPayload, and getKeyPath opens it again with a room's encryption key.
 * applyElement uses that path to decrypt when given a room, or takes a certificate from a group's
 * clearances. addPending and removePending record, in a set created on first use, the nodes
 * between a folder and its first type-C ancestor, then defer to the superclass. readFields and
 * computeLength carry the peer, certificate, resolver and keys through the tagged field format.
 */
package security.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.collections.PackedRecord;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity.SessionContext;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import errors.ConnectionError;
import errors.ElementException;
import app.group.GroupElement;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import clearance2.GroupRoom;
import group.Identifiable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import protocol.BaseRuntimeException;
import lombok.SneakyThrows;

public class ExtendedRecord extends FriendCategory
{
	private ElementKey peer;

	private KeyedEntry certificate;

	private EncryptedPayload resolver;

	private Set<PackedRecord> keys;

	public ExtendedRecord( ElementKey user, ElementKey peer, PublicKey publicKey, SessionContext context )
	{
		// The byte passed to resolveKey equals 0x44, the value getTypeId returns.
		super( user, context.getKeyResolver().resolveKey( (byte) 68 ), context );
		this.peer = peer;
		// Seals the inherited baseKey under the given public key; getKeyPath reverses this with a
		// room's encryption key.
		this.resolver = new EncryptedPayload( publicKey, this.baseKey );
	}

	public final KeyedEntry getCertificate()
	{
		return this.certificate;
	}

	public final void setCertificate( KeyedEntry cert )
	{
		this.certificate = cert;
	}

	/**
	 * Synchronized lazy creation so concurrent callers share one set; readFields may install a
	 * LinkedHashSet here instead.
	 */
	private synchronized Set<PackedRecord> getKeys()
	{
		if ( this.keys == null )
			this.keys = new HashSet<PackedRecord>();

		return this.keys;
	}

	@Override
	public final void addPending( EncryptedFolder folder, PrivateKey privateKey, short role )
	{
		ElementKey folderKey = folder.elementKey;
		FileNode node = folder;

		// walk the node chain until a type-C key is reached
		for ( ;; )
		{
			// The first node examined is folder.asNode(), not the folder itself, and the type-C
			// node that ends the loop is not recorded; each earlier node is stored paired with the
			// folder key. For example, a chain F to N1 to N2 where N2 is type C stores the single
			// record (N1, F).
			node = node.asNode();

			if ( node.elementKey.isTypeC() )
				break;

			this.getKeys().add( new PackedRecord( node.elementKey, folderKey ) );
		}

		super.addPending( folderKey, privateKey, role );
	}

	@Override
	public final boolean removePending( EncryptedFolder folder )
	{
		ElementKey folderKey = folder.elementKey;
		FileNode node = folder;

		// walk the node chain until a type-C key is reached
		for ( ;; )
		{
			node = node.asNode();

			if ( node.elementKey.isTypeC() )
				break;

			// Removal builds new records equal to those addPending stored, so it depends on
			// PackedRecord equality.
			this.getKeys().remove( new PackedRecord( node.elementKey, folderKey ) );
		}

		return super.removePending( folderKey );
	}

	public final boolean hasPendingKey( EncryptedFolder folder )
	{
		// Looks the folder up with a record built from its element key alone.
		return this.getKeys().contains( new PackedRecord( folder.elementKey ) );
	}

	@Override
	@SneakyThrows(ConnectionError.class)
	public final void applyElement( Element element )
	{
		// A group element supplies the certificate for this record's element key; a room is used
		// to decrypt this record with the key from getKeyPath; any other element is ignored.
		if ( element instanceof GroupElement )
			this.setCertificate( new KeyedEntry( this.elementKey, ( (GroupElement) element ).getClearances().getClearanceKey( this.elementKey ) ) );

		else if ( element instanceof GroupRoom )
			this.decryptWithKey( this.getKeyPath( (GroupRoom) element ) );
	}

	@Override
	public final ElementKey getNodeKey()
	{
		return this.getUser();
	}

	@Override
	public final KeyPair getKeyPair()
	{
		return new KeyPair( this.getUser() );
	}

	@Override
	public final ElementKey getSelfKey()
	{
		return this.getUser();
	}

	@Override
	protected final SymmetricKey getKeyPath( GroupRoom existing )
	{
		SymmetricKey k = null;

		// A null resolver gives a null key; a decryption failure is rethrown as an unchecked
		// BaseRuntimeException.
		if ( this.resolver != null )
		{
			try
			{
				k = this.resolver.decrypt( existing.getEncryptionKeyValue() );
			}
			catch ( CryptoException e )
			{
				throw new BaseRuntimeException( e );
			}
		}

		return k;
	}

	@Override
	public String toString()
	{
		String name;

		try
		{
			// Unlinked records fall back to the superclass; when the room's user is this record's
			// user the name is the peer's display name fetched from the session, otherwise the
			// super room's display name; an ElementException's message stands in as the name.
			if ( !this.isLinked() )
				name = super.toString();

			else
			{
				GroupRoom info = this.getSessionInfo();
				name = info.getUser().equals( this.getUser() ) ? ( (Identifiable) info.getSessionContext().requestMeta( null, new KeyPair( this.peer ) ) )
						.getDisplayName() : info.getSuperRoom().getDisplayName();
			}
		}
		catch ( ElementException e )
		{
			name = e.getMessage();
		}

		return name;
	}

	@Override
	public final Collection<ElementKey> collectRefs( HashSet<ElementKey> refs )
	{
		// Adds the peer to the caller's set and returns null rather than a collection.
		refs.add( this.peer );
		return null;
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final Collection<ElementKey> listKeys() throws ConnectionError
	{
		Collection<ElementKey> keys;

		// A peer with type code 12 is cast to GroupElement and expanded to its member ids; any
		// other peer gives exactly the user and the peer.
		if ( this.peer.getTypeCode() == 12 )
			keys = ( (GroupElement) this.getSessionContext().getMeta( new KeyPair( this.peer ) ) ).listMemberIds();

		else
		{
			assert this.peer.getTypeCode() != 13;

			keys = new ArrayList<ElementKey>( 2 );
			keys.add( this.getUser() );
			keys.add( this.peer );
		}

		return keys;
	}

	@Override
	public final short getTypeId()
	{
		return 0x44;
	}

	/*
	 * Serializable
	 */

	public ExtendedRecord()
	{
	}

	private final static int PEER = 0xba31801b;

	private final static int CERTIFICATE = 0x6c438da7;

	private final static int RESOLVER = 0x029ef514;

	private final static int KEYS = 0xfd824d2d;

	@Override
	public final int readFields( ByteBuffer data )
	{
		int l = super.readFields( data );

		byte c = data.get();
		int t;
		int mark;
		int position;

		for ( byte i = 0; i < c; i++ )
		{
			t = Serializer.readTag(data);
			mark = data.getInt();
			position = data.position();

			switch ( mark )
			{
				case CERTIFICATE:
					this.certificate = KeyedEntry.read( data );
					break;

				case PEER:
					this.peer = ElementKey.read( data );
					break;

				case RESOLVER:
					this.resolver = EncryptedPayload.decode( data );
					break;

				case KEYS:
				{
					int size = Serializer.readCount( data );
					// LinkedHashSet keeps the stream order, which computeLength then writes back
					// unchanged.
					this.keys = new LinkedHashSet<PackedRecord>( size );

					for ( int a = 0; a < size; a++ )
					{
						PackedRecord record = (PackedRecord) BaseMessage.deserialize( data );
						this.keys.add( record );
					}

					break;
				}

				default:
					this.addExtraField( data, t, mark, l );
			}

			this.finishField( data, position, t, mark );
		}

		return l + 1;
	}

	@Override
	public final int computeLength( ByteBuffer buffer, ByteBuffer temp )
	{
		byte typeMark = 0;
		int len = super.computeLength( buffer, temp );

		int baseBookmark = 0;
		int baseHeaderBookmark = this.writeLengthPlaceholder( buffer );
		int headerBookmark = 0;
		int headerOffset = this.writeLengthPlaceholder( temp );
		int bookmark;

		if ( this.certificate != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( temp, CERTIFICATE );
			this.certificate.write( temp );
			patchLength( temp, bookmark );
		}

		if ( this.resolver != null )
		{
			// The resolver goes into buffer rather than temp and is not counted in typeMark;
			// instead bit headerBookmark, which is 0 here, is set in baseBookmark and passed to
			// writeFieldGroup.
			baseBookmark |= ( 1 << headerBookmark );
			bookmark = writeHeaderPlaceholder( buffer, RESOLVER );
			this.resolver.writeTo( buffer );
			patchLength( buffer, bookmark );
			headerBookmark++;
		}

		if ( this.keys != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( temp, KEYS );
			int count = this.keys.size();
			Serializer.writeCount( count, temp );

			for ( PackedRecord id : this.keys )
			{
				id.toBytes( temp );
				// count is decremented per element so the assert checks that iteration visited
				// exactly size() records.
				count--;
			}

			assert ( count == 0 );
			patchLength( temp, bookmark );
		}

		if ( this.peer != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( temp, PEER );
			this.peer.write( temp );
			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, (byte) baseBookmark, baseHeaderBookmark, len );
		writeExtraFields( temp, typeMark, headerOffset, len );
		// The extra 1 matches the l + 1 returned by readFields.
		return len + 1;
	}
}
