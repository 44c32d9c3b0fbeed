/*
 * Carries a stored symmetric key that is applied to an encrypted folder and cannot be made
 * writable or serialized. If a connection fails during delivery, it activates a lock-removal
 * transaction the first time only, then rethrows the failure unchecked.
 */
package security.clearance;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import errors.ConnectionError;
import app.security.SymmetricKey;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;
import transaction.GrantRightsTransaction;
import transaction.RemoveLockTransaction;

public final class ReadOnlyEntry extends FriendEntry
{
	private SymmetricKey value;

	private boolean dirty, failureReported;

	public ReadOnlyEntry( ElementKey user, SymmetricKey password )
	{
		super( user );
		this.value = password;
		this.dirty = false;
		this.failureReported = true;
	}

	@Override
	public final void deliver( Element element )
	{
		// Any element that is not an EncryptedFolder fails here with a ClassCastException.
		EncryptedFolder folder = (EncryptedFolder) element;

		try
		{
			folder.applyPassword( this.value );

			if ( this.dirty )
			{
				new GrantRightsTransaction( folder.getSessionInfo(), folder.getOwner(), this.value ).activate();

				this.dirty = false;
			}
		}
		catch ( ConnectionError e )
		{
			// failureReported starts true, so only the first ConnectionError on this entry
			// activates RemoveLockTransaction.
			if ( this.failureReported )
			{
				new RemoveLockTransaction( folder, this.value ).activate();
				this.failureReported = false;
			}

			throw ReadOnlyEntry.<RuntimeException> sneakyThrow( e );
		}
	}

	@Override
	public final FriendEntry asWritable()
	{
		throw new BaseRuntimeException();
	}

	/*
	 * Object overrides
	 */

	@Override
	public final boolean equals( Object obj )
	{
		return super.equals( obj ) && ( (ReadOnlyEntry) obj ).value.equals( this.value );
	}

	@Override
	public final void writeTo( ByteBuffer buffer )
	{
		throw new BaseRuntimeException();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// Erasure makes the cast a no-op, so the checked exception escapes undeclared; the return
		// type lets callers write throw in front of the call.
		throw (T) thrown;
	}
}
