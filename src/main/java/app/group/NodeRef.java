/*
 * Value object taken from a ValueLeaf: the leaf's user and owner keys, the access level of the
 * group role that the leaf names, and the leaf's key decrypted with a private key. equals and
 * hashCode cover all four fields. Serialization reads and writes them as tagged fields and leaves
 * out any that are null.
 */
package app.group;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.hash.HashCodeBuilder;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.Objects;

public final class NodeRef extends BaseMessage {
  public ElementKey nodeId;
  ElementKey               keyId;
  public AccessLevel status;
  SymmetricKey             transform;

  /**
   * The role is looked up by the leaf's nextNode, which ValueLeaf.initialize sets to the role
   * owner. A CryptoException from decrypting the leaf value is rethrown unchecked.
   */
  public NodeRef(PrivateKey privateKey, GroupElement group, ValueLeaf leaf) {
    try {
      nodeId = leaf.getUser();
      keyId = leaf.getOwner();
      Role role = group.getGroupRoles().getRole(leaf.getNextNode());
      status = role.getLevel();
      transform = leaf.transformValue(privateKey);
    } catch (CryptoException e) {
      throw new BaseRuntimeException(e);
    }
  }

  public final ElementKey getNodeId() {
    return nodeId;
  }

  public final ElementKey getKeyId() {
    return keyId;
  }

  public final AccessLevel getStatus() {
    return status;
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof NodeRef)) {
      return false;
    }
    NodeRef n = (NodeRef) o;
    return Objects.equals(n.nodeId, this.nodeId) &&
           Objects.equals(n.keyId, this.keyId) &&
           n.status == this.status &&
           Objects.equals(n.transform, this.transform);
  }

  @Override
  public final int hashCode() {
    // Built from the same four fields equals uses, so equal refs hash alike.
    final HashCodeBuilder code = new HashCodeBuilder().append(nodeId).append(keyId).append(status).append(transform);
    return code.hash;
  }

  @Override
  public final short getTypeId() {
    return 312;
  }

  public NodeRef() {
  }

  @Override
  public final int readFields(ByteBuffer buffer) {
    int level = super.readFields(buffer);
    byte fieldCount = buffer.get();
    for (int n = 0; n < fieldCount; n++) {
      int length = Serializer.readFieldLength(buffer);
      int fieldId = buffer.getInt();
      int position = buffer.position();
      switch (fieldId) {
        case -1048480121:
          transform = SymmetricKey.deserialize(buffer);
          break;
        case 203842410:
          keyId = ElementKey.read(buffer);
          break;
        case 506342240:
          nodeId = ElementKey.read(buffer);
          break;
        case 1014002258:
          status = AccessLevel.read(buffer);
          break;
        default:
          skipUnknownField(buffer, length, fieldId, level);
          break;
      }
      checkFieldEnd(buffer, position, length, fieldId);
    }
    return level + 1;
  }

  @Override
  public final int writeFields(ByteBuffer buffer) {
    int level = super.writeFields(buffer);
    byte count = 0;
    int countPosition = reserveFieldCount(buffer);
    if (transform != null) {
      count = 1;
      int start = beginField(buffer, -1048480121);
      transform.writeTo(buffer);
      endField(buffer, start);
    }
    if (status != null) {
      count++;
      int start = beginField(buffer, 1014002258);
      status.write(buffer);
      endField(buffer, start);
    }
    if (nodeId != null) {
      count++;
      int start = beginField(buffer, 506342240);
      nodeId.write(buffer);
      endField(buffer, start);
    }
    if (keyId != null) {
      count++;
      int start = beginField(buffer, 203842410);
      keyId.write(buffer);
      endField(buffer, start);
    }
    finishFields(buffer, count, countPosition, level);
    return level + 1;
  }
}
