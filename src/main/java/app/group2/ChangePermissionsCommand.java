/*
 * Changes a folder that has no clearance list of its own into one that has one, under a group the
 * caller belongs to. The stages added in addStages run before applyTransition; the last of them,
 * ChangePermissionsTargetCollector, writes ownerId and folderId into this command, and
 * applyTransition relies on both. applyTransition checks that the caller holds a writable
 * clearance entry, builds and registers a new ClearanceList, sets up the folder's storage from its
 * parent's keys and collects targetIds. readFirst signs a ListRecord over targetIds with ownerKey,
 * and onError unregisters the new list.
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
import app.crypto.KeyPairGeneratorThread;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.SecureElement;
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

public final class ChangePermissionsCommand extends Transaction {
  /**
   * Compared by the collector with each entry's key; the entry that matches directly contributes
   * its node key and user as lock targets.
   */
  ElementKey targetId;
  /**
   * Filled by applyTransition with the caller's entry owner, parentId and one key per owned child
   * folder that has a caller entry; readFirst puts this list into its record.
   */
  private final ArrayList< ElementKey > targetIds =
    new ArrayList<>();
  /**
   * Set by the collector from the GroupElement it meets; paired with the folder's user to fetch
   * that group's element.
   */
  ElementKey ownerId;
  /**
   * Set by the collector to the owner of the first owned folder it meets; names the clearance list
   * whose entry must grant write rights.
   */
  ElementKey folderId;
  private RecursiveAcquirer sharingListener;
  private ResolveDependencies permissionChecker;
  /**
   * first is the caller's clearance entry, checked for writable; the owner of second becomes the
   * first targetIds entry.
   */
  private IndexPair< ClearanceEntry, KeyedChild > folderAccess;
  /**
   * Read from the folder's session info in applyTransition and used as the signing key in
   * readFirst.
   */
  private PrivateKey ownerKey;
  /**
   * The list created in applyTransition; onError removes it from the clearance manager again.
   */
  private ClearanceList permissionMember;
  private KeyPairGeneratorThread accessToken;
  private ElementKey parentId;

  @Override
  public final void addStages( ArrayList< TargetFinder > visitors ) {
    // Super's stages come first, then the checker and the listener, then the collector that fills
    // ownerId and folderId.
    super.addStages( visitors );
    visitors.add( permissionChecker );
    visitors.add( sharingListener );
    visitors.add( new ChangePermissionsTargetCollector( this ) );
  }

  @Override
  protected final boolean isRetryable() {
    return true;
  }

  @Override
  protected final Privilege[] toLevels( Element[] elements ) {
    // One WRITE privilege, whatever the elements are.
    return new Privilege[]{ Privilege.WRITE };
  }

  @Override
  protected final void applyTransition( LockSet lockSet ) throws
    ElementException, FacadeBaseException {
    Element[] elements = lockSet.getEntries();
    // Entry 0 is the folder being changed; entries from index 1 on are scanned later for owned
    // child folders.
    EncryptedFolder folder = ( EncryptedFolder )elements[ 0 ];
    // A folder that already owns its list has nothing to change, so the transaction aborts.
    if( folder.isOwnedFolder() ) {
      throw new AbortException();
    }
    GroupElement groupElement = ( GroupElement )lockSet.getMeta( new KeyPair( folder.getUser(),
      ownerId ) );
    try {
      // Session info joins the lock set before locks are acquired; a WrappedCacheException
      // surfaces as FacadeBaseException.
      lockSet.addElement( folder.getSessionInfo() );
      ResolveDependencies.acquireLocks( folder, lockSet );
    }
    catch( WrappedCacheException e ) {
      throw new FacadeBaseException( e );
    }
    ClearanceManager clearanceManager = session.getClearanceManager();
    // Looks up the caller's entry in the clearance list of folderId; no entry, or one that is not
    // writable, stops the change.
    folderAccess = clearanceManager.findEntry(
      clearanceManager.getFolder( folderId ).getEntries() );
    if( folderAccess == null || !folderAccess.first.writable ) {
      throw new FacadeBaseException( new IllegalStateException( "You have not" +
        " the right to change permissions on folder '" + folder + "'." ) );
    }
    ownerKey = folder.getSessionInfo().getEncryptionKeyValue();
    SecureElement secureElement = folder.getSessionInfo().getSuperRoom();
    parentId = folder.getSessionInfo().getLegacyMapping( folder.getUser() );

    PublicKey publicKey = secureElement.getKeyInfo();
    // The new list gets one entry for parentId with the super room's public key and the folder's
    // own key, both flags true; its owner then becomes a child of the group element.
    permissionMember = new ClearanceList( groupElement, folder.getOwner() );
    permissionMember.addEntry( parentId, publicKey, folder.getStorageStrict().getOwnKey(),
      true, true );
    groupElement.getSlots().addChild( permissionMember.getOwner() );
    lockSet.addElement( permissionMember );

    // The parent folder's files key and parent key, plus the new list's owner, initialise the
    // folder's storage.
    EncryptedFolder parentFolder = ( EncryptedFolder )folder.resolveNode( lockSet );
    (( FileMeta )folder.getStorageStrict()).initialize( parentFolder.getStorageStrict().getFilesKey(),
      parentFolder.getStorageStrict().getParentKey(), permissionMember.getOwner(), accessToken  );
    // Registered before the sharing listener runs, so onError has to undo it if any later step
    // fails.
    session.getClearanceManager().registerFolder( permissionMember );

    try {
      // The listener is applied and locks are acquired again, so elements it brings in are locked
      // as well.
      sharingListener.applyWithSequence( folder, lockSet );
      ResolveDependencies.acquireLocks( folder, lockSet );
    }
    catch( WrappedCacheException e ) {
      throw new FacadeBaseException( e );
    }
    // Order of targets: the caller's entry owner, parentId, then owned children.
    targetIds.add( folderAccess.second.getOwner() );
    targetIds.add( parentId );
    // Index 0 is the folder itself. Non-owned children, and owned ones without a caller entry, add
    // nothing; elements [folder, owned A with an entry, plain B] add only A's entry owner.
    for( int i = 1; i < elements.length; ++i ) {
      if( elements[ i ] instanceof EncryptedFolder ) {
        EncryptedFolder childFolder = ( EncryptedFolder )elements[ i ];
        if( childFolder.isOwnedFolder() ) {
          ClearanceList clearanceList = clearanceManager.getFolder( childFolder.getOwner() );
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
      ChangePermissionsIdProvider( this ), null, ownerKey );
    // Uses ownerKey and targetIds, which hold values only after applyTransition has run.
    return new ListRecord( signature, targetIds );
  }

  @Override
  public final synchronized void onError( Throwable hookError ) {
    // Super's handling runs first, then the registered list is removed.
    super.onError( hookError);
    session.getClearanceManager().removeFolder( permissionMember );
  }

  @Override
  public final short getTypeId() {
    // Type id of this transaction kind; it differs from 251, 253, 255 and 263 used by the other
    // commands here.
    return 258;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int readFields( ByteBuffer buffer ) {
    int totalFieldCount = super.readFields( buffer );
    // A single byte holds the count of fields in this class's group.
    int fieldCount = buffer.get();
    for( int index = 0; index < fieldCount; ++index ) {
      int typeId = app.codec2.Serializer.readInt( buffer );
      int fieldId = buffer.getInt();
      int start = buffer.position();
      // FIELD FILTER
      switch(fieldId) {
        // CALLS SUPER
        default: {
          // The class has no fields of its own, so every field read here goes to addExtraField.
          addExtraField( buffer, typeId, fieldId, totalFieldCount );
          break;
        }
      }
      readExtraField( buffer, start, typeId, fieldId );
    }
    // Reports one more field group than super did.
    return totalFieldCount + 1;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int writeFields( ByteBuffer buffer ) {
    int fieldCount = super.writeFields( buffer );
    // Reserves space for the group length, which writeFieldGroup fills in afterwards.
    int groupStart = writeLengthPlaceholder( buffer );
    // An empty group (count 0) is still written, so readFields always finds a count byte to read.
    writeFieldGroup( buffer, (byte) 0, groupStart, fieldCount);
    return fieldCount + 1;
  }

  public ChangePermissionsCommand() {
  }
}
