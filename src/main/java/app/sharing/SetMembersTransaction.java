/*
 * Transaction that adds the group key pair as a link on an EncryptedFolder, the first locked
 * element, and then removes the links listed in members. shouldWrapFailure returns true. On the
 * wire it carries group, legacyName and legacyFlags, each under its own tag, while members is not
 * serialized.
 */
package app.sharing;

import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.queue.Transaction;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class SetMembersTransaction extends Transaction {
  @Deprecated
  private String legacyName;
  private KeyPair group;
  @Deprecated
  private byte legacyFlags;
  private ArrayList<KeyPair> members;

  protected final boolean shouldWrapFailure() {
    return true;
  }

  protected final void applyTransition(LockSet paramLockSet) {
    Element[] arrayOfElement = paramLockSet.getEntries();
    EncryptedFolder encryptedFolder = (EncryptedFolder)arrayOfElement[0];
    encryptedFolder.addLink(this.group);
    encryptedFolder.removeLinks(this.members);
  }

  public final short getTypeId() {
    return 233;
  }

  /**
   * Each of the three known tags fills one field, and any other tag goes to readUnknownField. A
   * field whose tag is absent keeps its default.
   */
  public final int readFields(ByteBuffer in) {
	    int c = super.readFields(in);
	    byte fields = in.get();
	    for (int i = 0; i < fields; i++) {
	      int wireType = Serializer.readWireType(in);
	      int leftFrame;
	      leftFrame = in.getInt();
	      int frameBytes = in.position();
	      switch (leftFrame) {
	        case -1812041682:
	          this.legacyName = Serializer.readString(in);
	          break;
	        case 851559866:
	          this.legacyFlags = Serializer.readByte(in);
	          break;
	        case 1945393873:
	          this.group = KeyPair.read(in);
	          break;
	        default:
	          readUnknownField(in, wireType, leftFrame, c);
	          break;
	      }
	      readExtraField(in, frameBytes, wireType, leftFrame);
	    }
	    return c + 1;
	  }
  
  /**
   * group and legacyName are written only when non-null, but legacyFlags is always written, so the
   * count is at least one. For example, with only group set, the count is 2.
   */
  public final int writeFields(ByteBuffer bb) {
	    int totalBytes = super.writeFields(bb);
	    byte count = 0;

	    int fieldCountPos = writeLengthPlaceholder(bb);
	    if (group != null) {
	      count++;
	      int pos = writeHeaderPlaceholder(bb, 1945393873);
	      group.write(bb);
	      patchLength(bb, pos);
	    }
	    if (legacyName != null) {
	      count++;
	      int pos = writeHeaderPlaceholder(bb, -1812041682);
	      Serializer.writeString(legacyName, bb);
	      patchLength(bb, pos);
	    }
	    count++;
	    int pos = writeHeaderPlaceholder(bb, 851559866);
	    Serializer.writeByte(legacyFlags, bb);
	    patchLength(bb, pos);

	    writeFieldGroup(bb, count, fieldCountPos, totalBytes);
	    return totalBytes + 1;
	  }

  public SetMembersTransaction() {}
}
