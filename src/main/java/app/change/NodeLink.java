/*
 * Carries one link between nodes as a message: a source and result node, an optional target node,
 * a text label and a pair status. The full constructor checks node types and status with
 * assertions, which run only when assertions are enabled. The no-argument constructor plus
 * readFields rebuild an instance from a buffer. writeFields emits only non-null fields, each under
 * its own code, and readFields matches entries by code, so entry order on the wire does not
 * matter.
 */
package app.change;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;

public class NodeLink extends BaseMessage {
  private ElementKey sourceNode;
  private ElementKey targetNode;

  private String label;
  private ElementKey resultNode;
  private PairStatus status;

  /**
   * otherNode may be null; when present it must match one of the listed type codes. status may be
   * anything except UNDECIDED, and it equals WANTS exactly when this object is a PairInvite.
   */
  public NodeLink(ElementKey thisNode, ElementKey otherNode, ElementKey resultNode, String label, PairStatus status) {
    assert thisNode.isTypeG();
    assert resultNode.isTypeG();
    assert otherNode == null || otherNode.isAnyType((byte) 6, (byte) 66, (byte) 72, (byte) 68);
    this.sourceNode = thisNode;
    this.targetNode = otherNode;
    this.label = label;
    this.resultNode = resultNode;
    this.status = status;
    assert status != PairStatus.UNDECIDED;
    assert (status == PairStatus.WANTS) == (this instanceof PairInvite);
  }

  public final ElementKey getResultNode() {
    return resultNode;
  }

  public final String getLabel() {
    return label;
  }

  @Override
  public short getTypeId() {
    return 314;
  }

  /**
   * Leaves every field null until readFields fills in the ones found in the buffer.
   */
  public NodeLink() {
  }

  @Override
  public int readFields(ByteBuffer bb) {
    int fieldCount = super.readFields(bb);
    // The entry count is one signed byte; zero skips the loop, and each pass consumes one tagged
    // entry for this class's group.
    byte i = bb.get();
    while (i-- > 0) {
      int fieldGroup = Serializer.readFieldGroup(bb);
      int code = bb.getInt();
      int check = bb.position();
      switch (code) {
        case -1986887892:
          this.status = PairStatus.read(bb);
          break;
        case -1171161061:
          this.resultNode = ElementKey.fromBuffer(bb);
          break;
        case 3599307:
          this.sourceNode = ElementKey.fromBuffer(bb);
          break;
        case 164916806:
          this.targetNode = ElementKey.fromBuffer(bb);
          break;
        case 954925063:
          this.label = Serializer.readString(bb);
          break;
        // An unrecognised code is handed to addExtraField instead of failing the read.
        default:
          addExtraField(bb, fieldGroup, code, fieldCount);
      }
      readExtraField(bb, check, fieldGroup, code);
    }
    // The result is one more than the count returned by super.readFields.
    return fieldCount + 1;
  }

  @Override
  public int writeFields(ByteBuffer bb) {
    int fieldCount = super.writeFields(bb);
    // writeCount rises once per entry actually written, so a null field adds neither an entry nor
    // a count to what writeFieldGroup receives.
    byte writeCount = 0;
    int lengthPos = writeLengthPlaceholder(bb);
    int headerPos;
    if (this.status != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -1986887892);
      this.status.write(bb);
      patchLength(bb, headerPos);
    }
    if (this.targetNode != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 164916806);
      this.targetNode.writeTo(bb);
      patchLength(bb, headerPos);
    }
    if (this.label != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 954925063);
      Serializer.writeString(this.label, bb);
      patchLength(bb, headerPos);
    }
    if (this.resultNode != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, -1171161061);
      this.resultNode.writeTo(bb);
      patchLength(bb, headerPos);
    }
    if (this.sourceNode != null) {
      ++writeCount;
      headerPos = writeHeaderPlaceholder(bb, 3599307);
      this.sourceNode.writeTo(bb);
      patchLength(bb, headerPos);
    }
    writeFieldGroup(bb, writeCount, lengthPos, fieldCount);
    return fieldCount + 1;
  }
}
