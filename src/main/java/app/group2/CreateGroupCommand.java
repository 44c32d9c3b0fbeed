/*
 * Creates a group: under the locked GroupElement it adds a new KeyedNode named by groupInfo, then
 * a flagged KeyedChild for the element looked up by memberId. A RoleRecipientFilter stage runs
 * after super's stages, and applyTransition refuses with NameExistsException when groupId is
 * already set. readFirst signs a record listing creatorMember's owner with the ownerKey taken in
 * applyTransition. groupInfo and memberId are the only fields serialised, each only when non-null.
 */
package app.group2;

import app.access.ElementKey;
import app.access.FileName;
import app.access.KeyPair;
import app.access.Privilege;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.activity.ListRecord;
import app.activity.Record;
import app.conflict.NameExistsException;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.SecureElement;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;
import sys.Time;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class CreateGroupCommand extends Transaction {
  /**
   * Name of the new group node; serialised.
   */
  FileName groupInfo;
  ElementKey memberId;
  KeyedChild creatorMember;
  /**
   * Key of the node made by the last applyTransition; volatile, so a write is seen by other
   * threads.
   */
  private volatile ElementKey createdId;
  /**
   * Non-null means a group already exists, which makes applyTransition fail.
   */
  ElementKey groupId;
  private PrivateKey ownerKey;

  @Override
  public final void addStages( ArrayList< TargetFinder > filterList ) {
    super.addStages( filterList );
    filterList.add( new RoleRecipientFilter( this ) );
  }

  @Override
  protected final boolean isRetryable() {
    // Not retried after a failure.
    return false;
  }

  @Override
  protected final Privilege[] toLevels( Element[] elements ) {
    return new Privilege[]{ Privilege.INVITE_MEMBERS };
  }

  @Override
  protected final void applyTransition( LockSet lockSet ) throws
    NameExistsException {
    if( groupId != null  ) {
      throw new NameExistsException( groupId );
    }
    // Entry 0 is the group element the new node hangs under.
    GroupElement groupElement = ( GroupElement )lockSet.getEntries()[ 0 ];
    // The node key comes from keyForType with type byte 71; the creation time is the current time
    // in milliseconds.
    KeyedNode keyedNode = new KeyedNode( groupElement.keyForType((byte)71),
      groupElement, groupInfo, Time.millis() );
    // The node is linked as a child of the group element and added to the lock set, so both
    // changes are committed together.
    groupElement.getSlots().addChild( keyedNode.getOwner() );
    lockSet.addElement( keyedNode );
    // The member's element is found in the session context under the pair (memberId, memberId).
    SecureElement secureElement = (( SecureElement )groupElement.getSessionContext()
      .lookup(new KeyPair( memberId, memberId )));
    ownerKey = secureElement.getSessionInfo().getEncryptionKeyValue();
    // true makes the creator's child flagged, which the other commands here check as admin rights.
    KeyedChild keyedChild = keyedNode.createChild( secureElement.getOwner(),
      secureElement.getKeyInfo(), true );
    keyedNode.getSlots().addChild( keyedChild.getOwner() );
    lockSet.addElement( keyedChild );
    createdId = keyedNode.getOwner();
  }

  @Override
  public final Record readFirst( Element[] elements ) {
    SerializableSignature signature = new SerializableSignature( new
      OwnerPrincipalSupplier( this ), null, ownerKey );
    ArrayList< ElementKey > ids = new ArrayList<>();
    ids.add( creatorMember.getOwner() );
    return new ListRecord( signature, ids );
  }

  @Override
  public final short getTypeId() {
    return 253;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int readFields(ByteBuffer buffer) {
    int totalFieldCount = super.readFields(buffer);
    // A single signed byte holds this group's field count.
    int fieldCount = (int) buffer.get();
    for (int index = 0; index < fieldCount; ++index) {
      int typeId = app.codec2.Serializer.readInt(buffer);
      int fieldId = buffer.getInt();
      int start = buffer.position();
      // FIELD FILTER
      switch (fieldId) {
      // Each case consumes one known field; unknown ids are kept through addExtraField.
      case -266779615:
        groupInfo = FileName.fromBuffer(buffer);
        break;
      case -147152236:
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
    int fieldCount = super.writeFields(buffer);
    // count starts at 0 and grows once per non-null field: groupInfo alone gives 1, both fields
    // give 2.
    int count = 0;
    int groupStart = writeLengthPlaceholder(buffer);
    if (groupInfo != null) {
      count = 1;
      // The header is written with a placeholder length, and patchLength fixes it once the value
      // is written.
      int fieldStart = writeHeaderPlaceholder(buffer, -266779615);
      groupInfo.toBytes(buffer);
      patchLength(buffer, fieldStart);
    }
    if (memberId != null) {
      ++count;
      int fieldStart1 = writeHeaderPlaceholder(buffer, -147152236);
      memberId.write(buffer);
      patchLength(buffer, fieldStart1);
    }
    writeFieldGroup(buffer, (byte) count, groupStart,
      fieldCount);
    return fieldCount + 1;
  }

  public CreateGroupCommand() {
  }
}
