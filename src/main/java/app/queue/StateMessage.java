/*
 * Carries a transaction's lock, change-set, pre-commit, completion, post-commit and abort hooks,
 * plus a deprecated list of saved requests. They are written as a counted group of labelled,
 * length-prefixed fields. readFields dispatches on each label, so field order does not matter, and
 * it hands unknown labels to the base class.
 */
package app.queue;

import app.access.ElementKey;
import message2.ChangeSet;
import app.codec2.Serializer;
import app.lock.ArrayMessage;
import app.lock.EntryList;
import app.lock.ItemBatch;
import app.lock.BaseMessage;
import app.lock.SessionMessage;
import app.policy.SavedRequest;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Reads and writes the transaction hooks as label-tagged fields. readFields reads them from a
 * buffer and writeFields writes them. Each label used in one method must match the label used in
 * the other.
 */
public class StateMessage extends app.serial.reader.BaseMessage {

  // data members of StateMessage class
  private SessionMessage checksum;
  private ArrayMessage footer;
  private BaseMessage payload;
  private EntryList attributes;
  private ItemBatch metadata;
  @Deprecated
  private ArrayList<SavedRequest> items; 
  private ChangeSet extra;
    
  /**
   * Copies every hook from the transaction. The assertions require a completion hook, when
   * present, to hold all its data and, when non-empty, to have a state other than ROOT_KEY.
   */
  public StateMessage(Transaction session) {
    metadata = session.getLockHook();
    attributes = session.getChangeSet();
    payload = session.getPreCommitHook();
    extra = session.getCompletionHook();
    footer = session.getPostCommitHook();
    assert extra == null || extra.isEmpty() || !extra.getState().equals(ElementKey.ROOT_KEY); 
    assert extra == null || extra.hasAllData() : extra + ", " + (int) session.getTypeId(); 
    checksum = session.getAbortHook();
  }

  public StateMessage(BaseMessage msg) {
    this(msg, (byte) 0);    
  }

  /**
   * Only payload is set, so writeFields emits just that field after the base fields.
   */
  private StateMessage(BaseMessage msg, @SuppressWarnings("unused") byte b) {
    metadata = null;
    attributes = null;
    payload = msg;
  }

  // methods of StateMessage class
  @Override
  public final short getTypeId(){
    return 1399;
  }

  /** 
   * Creates an empty message to be filled by {@link #readFields}.
   */
  public StateMessage() {}

  @Override 
  public final int readFields(ByteBuffer b){
    int r = super.readFields(b);

    byte i = b.get();

    for (int j=0; j<i; ++j){
      // Each field is a length t and a label, then a body starting at beforeReading;
      // readExtraField receives all three after the switch.
      int t = Serializer.readLength(b);
      int label = b.getInt();
      int beforeReading = b.position();

      switch (label){
      case 3496543:
         extra = (ChangeSet) deserialize(b);
        break;

      case -408302883:
         payload = (BaseMessage) deserialize(b);
        break;

      case 3079624:
        // Saved requests are a size followed by that many SavedRequest records.
        int k = Serializer.readSize(b);
        items = new ArrayList<SavedRequest>(k);

        for (int l=0; l<k; ++l){
          SavedRequest t1 = SavedRequest.read(b);
          items.add(t1);
        }
        break;

      case -1396673086:
        checksum = (SessionMessage) deserialize(b);
        break;

      case -1422235900:
        footer = (ArrayMessage) deserialize(b);
        break;

      case -1161803523:
        attributes = (EntryList) deserialize(b);
        break;

      case -785948845:
        metadata = (ItemBatch) deserialize(b);
        break;

      // Labels not listed above go to addExtraField with their length and the base count.
      default:
        addExtraField(b, t, label, r);
        break;
      }

      readExtraField(b, beforeReading, t, label);
    }

    // Both this method and writeFields return the base count plus one, so they report the same
    // value.
    return ++ r;
  }

  @Override 
  public final int writeFields(ByteBuffer b){
    int result = super.writeFields(b);
    // Seven fields at most, so the count fits the single byte that readFields reads.
    byte n = 0;

    // l1 reserves the group's length slot, which writeFieldGroup later receives with the field
    // count n.
    int l1 = writeLengthPlaceholder(b);
    int p1; 

    if (attributes != null){
      ++n;
      // Each non-null field writes its label header, then its body; patchLength then completes the
      // header through p1.
      p1 = writeHeaderPlaceholder(b, -1161803523);
      attributes.toBytes(b);
      patchLength(b, p1);
    }

    if (footer != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, -1422235900);
      footer.toBytes(b);
      patchLength(b, p1);
    }

    if (checksum != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, -1396673086);
      checksum.toBytes(b);
      patchLength(b, p1);
    }

    if (items != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, 3079624);
      int j = items.size();
      Serializer.writeSize(j, b);

      for (SavedRequest dataItem : items){
        dataItem.write(b);
        -- j;
      }

      // j counts down once per written request, so reaching zero confirms the written size matches
      // the items written.
      assert j == 0;
      patchLength(b, p1);
    }

    if (metadata != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, -785948845);
      metadata.toBytes(b);
      patchLength(b, p1);
    }

    if (extra != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, 3496543);
      extra.toBytes(b);
      patchLength(b, p1);
    }

    if (payload != null){
      ++n;
      p1 = writeHeaderPlaceholder(b, -408302883);
      payload.toBytes(b);
      patchLength(b, p1);
    }

    writeFieldGroup(b, n, l1, result);
    return ++result;
  }
}
