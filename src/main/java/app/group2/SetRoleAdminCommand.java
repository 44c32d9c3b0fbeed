/*
 * Sets or clears the flag of one member entry in a group, and the checks here treat that flag as
 * admin status. RoleTargetCollector finds adminMember, the caller's own entry, while locks are
 * gathered. applyTransition refuses the change unless that entry is flagged. admin holds the
 * wanted flag value, and readFirst signs a record naming the caller's entry.
 */
package app.group2;

import app.access.ElementKey;
import app.access.Privilege;
import app.access2.KeyedChild;
import app.activity.ListRecord;
import app.activity.Record;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SetRoleAdminCommand extends Transaction {
  /**
   * Excluded from the child keys the collector returns for the group node.
   */
  ElementKey memberId;
  /**
   * Set by the collector; null when the caller has no entry.
   */
  KeyedChild adminMember;
  /**
   * Wanted flag value; always serialised.
   */
  private boolean admin;
  private PrivateKey ownerKey;

  @Override
  public final void addStages( ArrayList< TargetFinder > visitors ) {
    super.addStages( visitors );
    visitors.add( new RoleTargetCollector( this ) );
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
  protected final void applyTransition( LockSet lockSet ) throws
    FacadeBaseException {
    // Entry 0 is the member entry to change.
    KeyedChild keyedChild = (KeyedChild)lockSet.getEntries()[ 0 ];
    ownerKey = keyedChild.getSessionInfo().getEncryptionKeyValue();
    // A flag that already has the wanted value aborts, as when a flagged member is promoted.
    if( keyedChild.isFlagged() == admin ) {
      throw new AbortException();
    }
    // Clearing the flag on the caller's own entry is refused.
    if( !admin && keyedChild.getMemberId().equals( rootId ) ) {
      throw new FacadeBaseException( "Demoting oneself is not possible" );
    }
    // Only a flagged caller may change roles.
    if( adminMember == null || !adminMember.isFlagged() ) {
      throw new FacadeBaseException( "You are not group administrator and " +
        "therefore can not change roles" );
    }
    keyedChild.setFlagged( admin );
  }

  @Override
  public final Record readFirst( Element[] elements ) {
    SerializableSignature signature = new SerializableSignature( new
      DemoteRoleIdProvider( this ), null, ownerKey );
    ArrayList< ElementKey > ids = new ArrayList<>();
    // Lists the owner of the caller's own entry.
    ids.add( adminMember.getOwner() );
    return new ListRecord( signature, ids );
  }

  @Override
  public final short getTypeId() {
    // Type id of the role-change transaction.
    return 255;
  }

  // CALL SUPER 1 TIMES
  @Override
  public final int readFields(ByteBuffer buffer) {
    int totalFieldCount = super.readFields(buffer);
    int fieldCount = (int) buffer.get();
    for (int index = 0; index < fieldCount; ++index) {
      int typeId = app.codec2.Serializer.readInt(buffer);
      int fieldId = buffer.getInt();
      int start = buffer.position();
      // FIELD FILTER
      switch (fieldId) {
      case 92668751:
        // admin and memberId are the only known fields; any other id goes to addExtraField.
        admin = Serializer.readBoolean(buffer);
        break;
      case -2058935921:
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
    int groupStart = writeLengthPlaceholder(buffer);
    // admin always counts as one field; a non-null memberId makes the count 2.
    int count = 1;
    int fieldStart = writeHeaderPlaceholder(buffer,
      92668751);
    Serializer.writeBoolean(admin, buffer);
    patchLength(buffer, fieldStart);
    if (memberId != null) {
      count = 2;
      int fieldStart1 = writeHeaderPlaceholder(buffer, -2058935921);
      memberId.write(buffer);
      patchLength(buffer, fieldStart1);
    }
    writeFieldGroup(buffer, (byte) count, groupStart,
      fieldCount);
    return fieldCount + 1;
  }

  public SetRoleAdminCommand() {
  }
}
