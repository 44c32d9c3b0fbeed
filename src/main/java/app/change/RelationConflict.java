/*
 * Reports a relation conflict as a raw-data message whose payload holds the encoded relation,
 * followed by one flag byte saying whether the change was already done.
 */
package app.change;

import protocol.RawDataMessage;

import java.nio.ByteBuffer;

public final class RelationConflict extends RawDataMessage {
  private PairRelation relation;
  private boolean alreadyDone;
  private PairStatus existingStatus;
  private PairStatus newStatus;

  public RelationConflict(ByteBuffer flipBuffer) {
    super(flipBuffer);
  }

  public
  final
  PairRelation getRelation() {
    // Decodes the payload with CODEC on each call instead of returning a stored field.
    return (PairRelation) CODEC.fromBytes(payload);
  }

  public final boolean isAlreadyDone() {
    return alreadyDone;
  }

  @Override
  public final void readCustomData(ByteBuffer dis, int totalCount)
  {
    super.readCustomData(dis, totalCount);
    // The superclass part comes first, then the flag, and writeCustomData must keep the same order. Any
    // byte other than 1 reads as false.
    alreadyDone = dis.get() == 1;
  }

  @Override
  public final void writeCustomData(ByteBuffer dos) {
    super.writeCustomData(dos);
    // Writes 1 for true and 0 for false, which readCustomData reads back.
    dos.put((byte) (alreadyDone ? 1 : 0));
  }

  @Override
  public final short getTypeId() {
    return 1818;
  }

  @Override
  public final String getMessage() {
    return "Relation: '" + relation + "', already done: " + alreadyDone + ", existing status: " + existingStatus + " new status: "
      + newStatus;
  }
}
