/*
 * Broadcast device message with key PartitionKey.ZERO carrying a signature, a public key, a
 * SessionTag, a DeviceId and a second signature, each optional. Every field is written as a
 * presence byte plus its value, in a fixed order that the buffer constructor reads back. As an
 * EncodedListener it wraps the bytes passed to onEncoded in a ByteArrayMessage2, which is kept
 * outside the wire format.
 */
package app.device;

import app.certificate.SessionTag;
import app.common.PartitionKey;
import app.crypto.PublicKey;
import app.lock.request.Signature2;
import com.lanladex.device.DeviceId;
import com.lanladex.device.EncodedListener;

import java.nio.ByteBuffer;

public class DeviceKeyRecord extends BaseDeviceMessage
    implements EncodedListener {
  public final byte getType() {
    return 18;
  }
  public final boolean isBroadcast() {
    return true;
  }
  public final void onEncoded(byte[] payload) {
    // The ByteArrayMessage2 constructor stores the array reference as given, so later changes by
    // the caller show through; null stays null.
    this.rawPayload = new ByteArrayMessage2(payload);
  }
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }

  public DeviceKeyRecord(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    // The read order must match toBytes: start signature, public key, SessionTag, DeviceId, end
    // signature.
    if (buffer.get() == 0) signatureStartMarker = null;
    else signatureStartMarker = Signature2.read(buffer);
    if (buffer.get() == 0) asymmetricPublicKey = null;
    else asymmetricPublicKey = PublicKey.decode(buffer);
    if (buffer.get() == 0) certificateId = null;
    else certificateId = SessionTag.read(buffer);
    if (buffer.get() == 0) deviceId = null;
    else deviceId = DeviceId.readFromBuffer(buffer);
    if (buffer.get() == 0) signatureEndMarker = null;
    else signatureEndMarker = Signature2.read(buffer);
  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    // Every field uses 0 for null and 1 for present, so a record holding only a DeviceId writes 0,
    // 0, 0, 1, the DeviceId bytes, then 0.
    if (signatureStartMarker == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      signatureStartMarker.write(buffer);
    }
    if (asymmetricPublicKey == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      asymmetricPublicKey.writeTo(buffer);
    }
    if (certificateId == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      certificateId.toBytes(buffer);
    }
    if (deviceId == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      deviceId.toBytes(buffer);
    }
    if (signatureEndMarker == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      signatureEndMarker.write(buffer);
    }
  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "aaaSignatureStartMarker: " + signatureStartMarker + nl;
    value += tab + tab + "asymmetricpublickey1: " + asymmetricPublicKey + nl;
    value += tab + tab + "certificateid3: " + certificateId + nl;
    value += tab + tab + "deviceid2: " + deviceId + nl;
    value += tab + tab + "zzzSignatureEndMarker: " + signatureEndMarker + nl;
    return value;
  }

  private Signature2 signatureStartMarker;
  private PublicKey asymmetricPublicKey;
  private SessionTag certificateId;
  private DeviceId deviceId;
  private Signature2 signatureEndMarker;
  private ByteArrayMessage2 rawPayload;
}
