/*
 * Leaf element stored beneath an EntryPage for one member. It holds a role key encrypted to the
 * holder and the key of that role's owner. EntryPage.insertEntry creates it, and NodeRef reads it
 * back by decrypting the value and looking up the role through nextNode. Like pages, it decrypts
 * with the fixed EntryPage.typeId key and writes no secondary fields.
 */
package app.group;

import events2.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.crypto.EncryptedPayload;
import app.crypto.PrivateKey;
import errors.ConnectionError;
import errors.ElementException;
import app.entity.Element;
import app.entity2.SecureElement;
import events2.ElementListener;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;
import java.util.Collection;

public class ValueLeaf extends Element {
  private EncryptedPayload value;
  private ElementKey       nextNode;

  @Override
  public final Collection getAllKeys() {
    return null;
  }

  /**
   * The page is the parent and type 66 matches getTypeId. The page owner is passed as dataKey, so
   * the assertion in initialize requires this leaf's node key to equal that page.
   */
  public ValueLeaf(EntryPage index, SecureElement owner, Role role) {
    super(index, EntryPage.typeId, (byte) 66);
    initialize(owner, role, index.getOwner());
  }

  /**
   * Both preconditions are assert statements and are checked only when assertions are enabled. The
   * role must be complete, and this leaf's node key must equal dataKey.
   */
  public final void initialize(SecureElement owner, Role role, ElementKey dataKey) {
    assert role.isComplete();
    assert getNodeKey().equals(dataKey);

    // NodeRef passes this value to the group's role lookup to recover the access level.
    this.nextNode = role.getOwner();
    // The role's key is encrypted to the owner's public key; transformValue decrypts it with the
    // private key it is given.
    this.value = new EncryptedPayload(owner.getKeyInfo(), role.getKey());
  }

  public final ElementKey getNextNode() {
    return nextNode;
  }

  /**
   * Throws CryptoException when the payload cannot be decrypted with the given key.
   */
  public final SymmetricKey transformValue(PrivateKey ownerKey) throws CryptoException {
    return value.decrypt(ownerKey);
  }

  @Override
  public final void decryptWithKey(SymmetricKey unusedKey) {
    try {
      super.decryptWithKey(EntryPage.typeId);
    } catch (ConnectionError e) {
      throw new BaseRuntimeException(e);
    }
  }

  @Override
  public final void decryptWithProvider(MetaProvider provider) {
    decryptWithKey(null);
  }

  @Override
  public final void addListener(ElementListener listener) {
    decryptWithKey(null);
    listener.elementArrived(this);
  }

  @Override
  public final ElementEvent getDefaultHandler() {
    ElementEvent handler = null;
    try {
      handler = new ElementEvent(getSessionContext().getMeta(new KeyPair(getUser())), this, app.access.ElementEvent.GENERAL);
    } catch (ElementException ignored) {
    }
    return handler;
  }

  @Override
  public final short getTypeId() {
    return 66;
  }

  public ValueLeaf() {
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
        case -1854289283:
          value = EncryptedPayload.decode(buffer);
          break;
        case 1376864777:
          nextNode = ElementKey.read(buffer);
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
  public final int computeLength(ByteBuffer buffer, ByteBuffer secondary) {
    int level = super.computeLength(buffer, secondary);
    int countPosition = reserveFieldCount(buffer);
    int secondaryCountPosition = reserveSecondaryFieldCount(secondary);
    byte count;
    if (value != null) {
      count = 1;
      int start = beginField(buffer, -1854289283);
      value.writeTo(buffer);
      endField(buffer, start);
    } else {
      count = 0;
    }
    if (nextNode != null) {
      count++;
      int start = beginField(buffer, 1376864777);
      nextNode.write(buffer);
      endField(buffer, start);
    }
    finishFields(buffer, count, countPosition, level);
    finishSecondaryFields(secondary, (byte) 0, secondaryCountPosition, level);
    return level + 1;
  }

}
