/*
 * Represents a record between an issuing user and a peer, whose key can be recovered from a room
 * in one of three ways. Construction resolves a base key, attaches the first certificate and seals
 * the base key under the peer's public key. getKeyPath then takes a direct access-list value, a
 * matching link key from the user's grant, or the sealed payload. Certificates can be attached and
 * detached later, and readFields and computeLength carry the peer and resolver fields.
 */
package security.clearance;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.KeyedEntry;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.PublicKey;
import app.entity.SessionContext;
import errors.ConnectionError;
import errors.ElementException;
import app.group.GroupElement;
import app.keys.KeyGrant;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import clearance2.GroupRoom;
import group.Identifiable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import protocol.BaseRuntimeException;
import lombok.SneakyThrows;

public class ProxyRecord extends FriendCategory
{
	private ElementKey peer;

	private EncryptedPayload resolver;

	public ProxyRecord( ElementKey user, ElementKey peer, KeyedEntry certificate, PublicKey publicKey, SessionContext context )
	{
		super( user, context.getKeyResolver().resolveKey( (byte) 0x06 ), context );
		this.peer = peer;
		super.assignCertificate( certificate );
		// Seals the inherited baseKey under the given public key for the resolver branch of
		// getKeyPath.
		this.resolver = new EncryptedPayload( publicKey, this.baseKey );
	}

	public final ElementKey getPeer()
	{
		return this.peer;
	}

	/** The user who issued this record. */
	public final ElementKey getIssuerKey()
	{
		return this.getUser();
	}

	/** The key the peer's grant is filed under: the peer. */
	public final ElementKey getPublicKey()
	{
		return this.peer;
	}

	/** The role grant this record was made with. */
	public final KeyedEntry getRoleEntry()
	{
		KeyedEntry[] entries = this.getEntries();
		// The first inherited entry, or null when none are held.
		return entries.length == 0 ? null : entries[0];
	}

	/** The entry that leads the peer to this record's key. */
	public final KeyedEntry getLinkEntry()
	{
		// Built fresh on each call from this record's element key and its current key.
		return new KeyedEntry( this.elementKey, this.getKey() );
	}

	public final void attach( KeyedEntry grant )
	{
		this.assignCertificate( grant );
	}

	public final void detach( KeyedEntry grant )
	{
		this.removeCertificate( grant );
	}

	@Override
	protected final SymmetricKey getKeyPath( GroupRoom existing )
	{
		SymmetricKey k = null;

		// Case one: the room belongs to this record's user, whose access list holds the value
		// directly under this element key.
		if ( existing.getUser().equals( this.getUser() ) )
			k = existing.getAccessList().getValue( this.elementKey );

		else
		{
			// Case two: another user's room; with no grant for this record's user the result stays
			// null.
			KeyGrant cert = existing.getAccessList().getEntry( this.getUser() );

			if ( cert != null )
			{
				// A link key is used only when it points at this record's own element key;
				// otherwise the sealed payload is opened with the room's encryption key, and a
				// decryption failure becomes an unchecked BaseRuntimeException.
				if ( cert.hasLinkKey() && cert.getLinkKey().getKey().equals( this.elementKey ) )
					k = cert.getLinkKey().getData();

				else if ( this.resolver != null )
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
			// Unlinked records fall back to the superclass; linked ones show the peer's name to
			// the issuing user and the super room's name to anyone else, with an
			// ElementException's message used in place of a name.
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
		refs.add( this.peer );
		return null;
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final Collection<ElementKey> listKeys() throws ConnectionError
	{
		Collection<ElementKey> keys;

		// Peers with type code 12 are expanded into their member ids; any other peer yields the
		// pair of issuer and peer.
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
		return 0x3e;
	}

	/*
	 * Serializable
	 */

	public ProxyRecord()
	{
	}

	private final static int PEER = 0xba31801b;

	private final static int RESOLVER = 0x1e13b3d6;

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
				case PEER:
					this.peer = ElementKey.read( buffer );
					break;

				case RESOLVER:
					this.resolver = EncryptedPayload.decode( buffer );
					break;
		
				default:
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

		int baseBookmark = 0;
		int baseHeaderBookmark = this.writeLengthPlaceholder( buffer );
		int headerBookmark = 0;
		int headerOffset = this.writeLengthPlaceholder( temp );
		int bookmark;

		// Here the resolver is counted in typeMark, written into buffer, and that count goes to
		// writeFieldGroup; the peer goes to temp and sets bit 0 of baseBookmark, which
		// writeExtraFields receives as its count byte.
		if ( this.resolver != null )
		{
			typeMark++;
			bookmark = writeHeaderPlaceholder( buffer,  RESOLVER );
			this.resolver.writeTo( buffer );
			patchLength( buffer, bookmark );
		}

		if ( this.peer != null )
		{
			baseBookmark |= ( 1 << headerBookmark );
			bookmark = writeHeaderPlaceholder( temp, PEER );
			this.peer.write( temp );
			patchLength( temp, bookmark );
		}

		writeFieldGroup( buffer, typeMark, baseHeaderBookmark, len );
		writeExtraFields( temp, (byte) baseBookmark, headerOffset, len );

		// The extra 1 matches the l + 1 returned by readFields.
		return len + 1;
	}
}
