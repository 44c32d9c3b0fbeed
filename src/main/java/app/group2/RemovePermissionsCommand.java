/*
 * Takes a folder's own clearance list away again, so the folder falls back to its parent's keys.
 * RemovePermissionsTargetCollector sets folderMember and ownerId while targets are gathered, and
 * applyTransition and getDependencyKeys read them. applyTransition checks for a writable caller
 * entry in folderMember, detaches the list from the group element, resets the folder's storage
 * from the parent's keys, finds the nearest owned ancestor's list, unregisters folderMember and
 * collects targetIds. readFirst signs those ids with ownerKey, and onError registers folderMember
 * again.
 */
package app.group2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.access2.ClearanceEntry;
import app.access2.ClearanceList;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.IndexPair;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.melvenex.FileMeta;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.policy.RecursiveAcquirer;
import app.queue.Transaction;
import errors.ElementException;
import errors.WrappedCacheException;
import app.transaction.LockSet;
import sharing.ClearanceManager;
import transaction.ResolveDependencies;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Removes or revokes clearances of the preceding group from a folder.
 */
public class RemovePermissionsCommand extends Transaction {

  /**
   * Collected in applyTransition: the caller's entry owner, the caller's entry owner in the
   * nearest owned ancestor's list if there is one, parentId, then owned children.
   */
  private final ArrayList< ElementKey > targetIds = new ArrayList<>();
  ElementKey ownerId;
  /**
   * Set by the collector from the clearance manager for the grouped folder; unregistered in
   * applyTransition and registered again by onError.
   */
  ClearanceList folderMember;
  /**
   * List of the nearest owned ancestor; may be null.
   */
  private ClearanceList parentMember;
  private IndexPair< ClearanceEntry, KeyedChild > folderAccess;
  private RecursiveAcquirer listener;
  private ResolveDependencies permissionChecker;
  private PrivateKey ownerKey;
  private ElementKey parentId;

  @Override
  public final void addStages( ArrayList< TargetFinder > visitors ) {
    super.addStages( visitors );
    visitors.add( permissionChecker );
    visitors.add( listener );
    visitors.add( new RemovePermissionsTargetCollector( this ) );
  }

  @Override
  protected final boolean isRetryable() {
    return true;
  }

  @Override
  protected final Privilege[] toLevels( Element[] elements ) {
    return new Privilege[]{ Privilege.WRITE };
  }

  @Override
  public final ElementKey[] getDependencyKeys() {
    // Requires folderMember to be set, as the collector does when it meets a grouped folder.
    return new ElementKey[]{ folderMember.getOwner() };
  }

  @Override
  protected final void applyTransition( LockSet lockSet ) throws ElementException,
    FacadeBaseException {
    Element[] elements = lockSet.getEntries();
    EncryptedFolder folder = ( EncryptedFolder )elements[ 0 ];
    // Only a folder that owns its list can have it removed; any other folder aborts.
    if( !folder.isOwnedFolder() ) {
      throw new AbortException();
    }
    GroupElement groupElement= ( GroupElement )lockSet.getMeta( new KeyPair( folder.getUser(),
      ownerId ) );
    try {
      lockSet.addElement( folder.getSessionInfo() );
      ResolveDependencies.acquireLocks( folder, lockSet );
    }
    catch( WrappedCacheException e ) {
      throw new FacadeBaseException( e );
    }
    ClearanceManager clearanceManager = session.getClearanceManager();
    // The write check uses the folder's own list.
    folderAccess = clearanceManager.findEntry( folderMember.getEntries() );
    if( folderAccess == null || !folderAccess.first.writable ) {
      throw new FacadeBaseException( new IllegalStateException(
        "You have not the right to change permissions on folder '"
          + folder + "'." ) );
    }
    ownerKey = folder.getSessionInfo().getEncryptionKeyValue();
    parentId = folder.getSessionInfo().getLegacyMapping( folder.getUser() );
    // The list is detached from the group element before the storage is reset.
    groupElement.getSlots().removeChild( folderMember.getOwner() );
    // reset takes the direct parent's own key and parent key.
    EncryptedFolder parentFolder = ( EncryptedFolder )folder.resolveNode( lockSet );
    (( FileMeta )folder.getStorageStrict()).reset( parentFolder.getStorageStrict().getOwnKey(),
      parentFolder.getStorageStrict().getParentKey() );

    // Walks upward through lockSet until an owned folder is found; the loop has no other exit, so
    // such an ancestor must be reachable.
    while( !parentFolder.isOwnedFolder() ) {
      parentFolder = ( EncryptedFolder )parentFolder.resolveNode( lockSet );
    }
    parentMember = clearanceManager.getFolder( parentFolder.getOwner() );

    try {
      // The listener runs and locks are acquired again before the list leaves the clearance
      // manager.
      listener.applyWithSequence( folder, lockSet );
      ResolveDependencies.acquireLocks( folder, lockSet );
    }
    catch( WrappedCacheException e ) {
      throw new FacadeBaseException( e );
    }
    // Removed here; onError registers it again if the transaction fails.
    clearanceManager.removeFolder( folderMember );
    targetIds.add( folderAccess.second.getOwner() );
    if( parentMember != null ) {
      // When the ancestor's list exists, the caller is expected to have an entry in it, because
      // the result is dereferenced directly.
      targetIds.add( clearanceManager.findEntry(
        parentMember.getEntries() ).second.getOwner() );
    }
    targetIds.add( parentId );
    for( int i = 1; i < elements.length; ++i ) {
      if( elements[ i ] instanceof EncryptedFolder ) {
        EncryptedFolder childFolder = ( EncryptedFolder )elements[ i ];
        if( childFolder.isOwnedFolder() ) {
          ClearanceList clearanceList = clearanceManager.getFolder( childFolder.getOwner() );
          // An owned child with no registered list adds no target.
          if( clearanceList == null ) {
            continue;
          }
          IndexPair< ClearanceEntry, KeyedChild > triple =
            clearanceManager.findEntry( clearanceList.getEntries() );
          if( triple != null ) {
            targetIds.add( triple.second.getOwner() );
          }
        }
      }
    }
  }

  @Override
  public final Record readFirst( Element[] elements ) {
    SerializableSignature signature = new SerializableSignature( new
      RemovePermissionsIdProvider( this ), null, ownerKey );
    return new ListRecord( signature, targetIds );
  }

  @Override
  public final synchronized void onError( Throwable exception ) {
    super.onError( exception );
    // Super's handling runs first, then folderMember is put back.
    session.getClearanceManager().registerFolder( folderMember );
  }

  @Override
  public final short getTypeId() {
    // Type id of this transaction kind.
    return 263;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int readFields( ByteBuffer buffer ) {
    int totalFieldCount = super.readFields( buffer );
    // One byte gives the count; the class has no fields of its own, so each field goes to
    // addExtraField.
    int fieldCount = buffer.get();
    for( int index = 0; index < fieldCount; ++index ) {
      int typeId = app.codec2.Serializer.readInt( buffer );
      int fieldId = buffer.getInt();
      int start = buffer.position();
      // FIELD FILTER
      switch(fieldId) {
        // CALLS SUPER
        default: {
          addExtraField( buffer, typeId, fieldId, totalFieldCount );
          break;
        }
      }
      readExtraField( buffer, start, typeId, fieldId );
    }
    return totalFieldCount + 1;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int writeFields( ByteBuffer buffer ) {
    int fieldCount = super.writeFields( buffer );
    int groupStart = writeLengthPlaceholder( buffer );
    // An empty group is written, so readFields always reads a count byte.
    writeFieldGroup( buffer, (byte) 0, groupStart, fieldCount);
    // Adds one group to super's count.
    return fieldCount + 1;
  }

  public RemovePermissionsCommand() {
  }
}
