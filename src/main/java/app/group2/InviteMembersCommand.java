/*
 * Adds a member to a group node. The InviteMembersTargetCollector stage sets selfMember when it
 * finds the caller's own member entry, and sets aborted when a member entry already carries
 * groupId; applyTransition reads both. It requires the caller's entry to be flagged, unlocks the
 * node with a key derived from that entry, creates the new child with the asAdmin flag and, for
 * type-70 nodes, builds a PairInvite batch exposed through getLockHook. On a RelationConflict,
 * onError may start a fresh copy of the command with parentId filled in, and applyCommit empties
 * the header's items before committing.
 */
package app.group2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.ListRecord;
import app.activity.Record;
import app.change.PairInvite;
import app.change.PairRelation;
import app.change.RelationConflict;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity.SessionView;
import app.entity2.SecureElement;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.fault.FacadeException;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import app.protocol.CryptoException;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

public final class InviteMembersCommand extends Transaction {
  /**
   * Key of the invited element: it is paired with itself to fetch the element, and a member entry
   * that already has this id aborts the invite.
   */
  ElementKey groupId;
  KeyedChild selfMember;
  /**
   * Null on a first attempt; the retry copy made in onError sets it from the conflicting relation.
   */
  private ElementKey parentId;
  private ElementKey memberId;
  /**
   * Flag given to the new child; always serialised.
   */
  private boolean asAdmin;
  /**
   * Invite batch built in applyTransition or read back by readFields; returned as the lock hook.
   */
  private ItemBatch batch;
  private PrivateKey ownerKey;
  /**
   * Set by InviteMembersTargetCollector when it meets a KeyedChild whose getMemberId equals groupId.
   * applyTransition checks it before anything else.
   */
  boolean aborted;

  /**
   * Used only by onError to build the retry copy; memberId is also passed to super's constructor.
   */
  private InviteMembersCommand(SessionView session, ElementKey key, ElementKey memberId, ElementKey groupId,
                               boolean asAdmin) {
    super(session, key, memberId);
    this.memberId =  memberId;
    this.groupId = groupId;
    this.asAdmin = asAdmin;
  }

  @Override
  public final void addStages( ArrayList<TargetFinder> visitors ) {
    super.addStages( visitors );
    // The collector has to run for selfMember and aborted to be set.
    visitors.add( new InviteMembersTargetCollector( this ) );
  }

  @Override
  protected final boolean isRetryable() {
    return false;
  }

  @Override
  protected final Privilege[] toLevels( Element[] elements ) {
    return new Privilege[]{ Privilege.INVITE_MEMBERS };
  }

  @Override
  @SneakyThrows(ElementException.class)
  protected final void applyTransition( LockSet lockSet ) throws
    FacadeBaseException {
    // A duplicate member makes the whole invite abort before any change is made.
    if( aborted ) {
      throw new AbortException();
    }
    // Entry 0 is the group node the member joins.
    KeyedNode keyedNode = ( KeyedNode )lockSet.getEntries()[ 0 ];
    SecureElement secureElement = ( SecureElement )keyedNode.getSessionContext().getMeta( new KeyPair( groupId, groupId ) );
    // selfMember is filled in by the collector's lockState. Null means no member entry of this
    // group has getMemberId equal to the root id.
    if( selfMember == null ) {
      throw new FacadeException( new IllegalStateException( "You are not " +
        "member of this group and therefore can not add members" ) );
    }
    // Only a flagged member may invite.
    if( !selfMember.isFlagged() ) {
      throw new FacadeException( new IllegalStateException( "You are not " +
        "group administrator and therefore can not add members" ) );
    }
    try {
      // The derived key unlocks the node; a CryptoException is wrapped as FacadeBaseException.
      ownerKey = keyedNode.getSessionInfo().getEncryptionKeyValue();
      keyedNode.unlock( selfMember.deriveKey( ownerKey ) );
    }
    catch( CryptoException e ) {
      throw new FacadeBaseException( e );
    }
    // The new child carries the invited element's key info; it is then linked to the node and
    // added to the lock set.
    KeyedChild keyedChild = keyedNode.createChild( secureElement.getOwner(),
      secureElement.getKeyInfo(), asAdmin );
    keyedNode.getSlots().addChild( keyedChild.getOwner() );
    lockSet.addElement( keyedChild );
    // batch is built only for this key type. For other types getLockHook returns null unless
    // batch was read back by readFields.
    if( keyedNode.getOwner().matchesType( ( byte )70 ) ) {
      batch = new ItemBatch( new PairInvite( null, keyedNode.getUser(),
          secureElement.getOwner(), null, keyedChild.getOwner(), parentId ) );
    }
  }

  @Override
  public final Record readFirst( Element[] elements ) {
    SerializableSignature signature = new SerializableSignature( new
      InviteMembersIdProvider( this ), null, ownerKey );
    ArrayList< ElementKey > ids = new ArrayList<>();
    // The record lists the owner of the caller's own member entry as its one id.
    ids.add( selfMember.getOwner() );
    return new ListRecord( signature, ids );
  }

  @Override
  protected final ItemBatch getLockHook() {
    return batch;
  }

  @Override
  public final synchronized void onError( Throwable exception ) {
    // A RelationConflict has three outcomes: already done, first attempt, or a retry that still
    // conflicts.
    if( exception instanceof RelationConflict ) {
      RelationConflict conflict = (RelationConflict )exception;
      // The change already exists, so this attempt ends as an abort.
      if( conflict.isAlreadyDone() ) {
        super.onError( new AbortException( exception ) );
      } else if( parentId == null ) {
        PairRelation relation = conflict.getRelation();
        InviteMembersCommand inviteMemberCommand = new
          InviteMembersCommand( session, key, memberId, groupId, asAdmin );
        inviteMemberCommand.parentId = relation.getNeighborOf(
          relation.getResultNode() );
        moveCallbackTo( inviteMemberCommand );
        inviteMemberCommand.activate();
        super.onError( new AbortException( exception ) );
      }
      else {
        super.onError( exception );
      }
    }
    else {
      super.onError( exception );
    }
  }

  @Override
  public final void applyCommit( MetaManager manager, MetaTransactionResponse request, NotificationListener listener ) {
    // The header's items are replaced by an empty array before super commits.
    request.header.setItems(new PairRelation[ 0 ] );
    super.applyCommit( manager, request, listener );
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int readFields(ByteBuffer buffer) {
    int totalFieldCount = super.readFields(buffer);
    // One byte gives the count of fields in this group.
    int fieldCount = (int) buffer.get();
    for (int index = 0; index < fieldCount; ++index) {
      int typeId = app.codec2.Serializer.readInt(buffer);
      int fieldId = buffer.getInt();
      int start = buffer.position();
      // FIELD FILTER
      switch (fieldId) {
      case -1420601579:
        // The batch is restored so that getLockHook can return it after a reload.
        batch = (ItemBatch) BaseMessage.deserialize(buffer);
        break;
      case -869379878:
        asAdmin = Serializer.readBoolean(buffer);
        break;
      case -147152236:
        groupId = ElementKey.read(buffer);
        break;
      case 1376864777:
        memberId = ElementKey.read(buffer);
        break;
      // CALLS SUPER
      default: {
        addExtraField(buffer, typeId, fieldId, totalFieldCount);
        break;
      }
      }
      readExtraField(buffer, start, typeId, fieldId);
    }
    return totalFieldCount + 1;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int writeFields(ByteBuffer buffer) {
    // asAdmin is always written. batch, memberId and groupId are written only when non-null.
    // Example: batch null with both ids set gives a count of 3.
    int superCount = super.writeFields(buffer);
    int fieldCount = 0;
    int groupStart = writeLengthPlaceholder(buffer);
    if (batch != null) {
      fieldCount = 1;
      int fieldStart = writeHeaderPlaceholder(buffer, -1420601579);
      batch.toBytes(buffer);
      patchLength(buffer, fieldStart);
    }
    // asAdmin always counts as one field.
    int fieldCount1 = fieldCount + 1;
    int fieldStart1 = writeHeaderPlaceholder(buffer, -869379878);
    Serializer.writeBoolean(asAdmin, buffer);
    patchLength(buffer, fieldStart1);
    if (memberId != null) {
      ++fieldCount1;
      int fieldStart2 = writeHeaderPlaceholder(buffer, 1376864777);
      memberId.write(buffer);
      patchLength(buffer, fieldStart2);
    }
    if (groupId != null) {
      ++fieldCount1;
      int fieldStart3 = writeHeaderPlaceholder(buffer, -147152236);
      groupId.write(buffer);
      patchLength(buffer, fieldStart3);
    }
    // The count is cast to a byte to match the single byte that readFields reads.
    writeFieldGroup(buffer, (byte) fieldCount1, groupStart,
      superCount);
    // superCount is super's group count; this class adds one group.
    return superCount + 1;
  }

  @Override
  public final short getTypeId() {
    // Type id of the invite transaction.
    return 251;
  }

  /**
   * Leaves every field unset. readFields fills in batch, asAdmin, groupId and memberId.
   */
  public InviteMembersCommand() {
  }
}
