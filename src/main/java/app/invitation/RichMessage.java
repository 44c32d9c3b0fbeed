/*
 * Encrypted message with eleven optional fields, each keyed by an int header. readFields stores
 * whichever headers arrive, and a repeated header overwrites the earlier value. computeLength
 * splits the output across two buffers: the timestamp and the peer key go to data, and the other
 * fields go to buf, each side with its own count and length placeholder. After decryption, legacy
 * raw bytes are moved into the versioned blob.
 */
package app.invitation;

import app.access.ElementKey;
import app.certificate.ByteBlob;
import app.certificate.RawBlob;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.serial.reader.EncryptedMessage;

import com.lanladex.device.DeviceId;

import java.nio.ByteBuffer;

public final class RichMessage extends EncryptedMessage {
  private DeviceId deviceId;
  private String name;
  private PrivateKey descriptor;
  private ElementKey ownerKey;
  private String label;
  private String alias;
  private RawBlob legacyBytes;
  private ByteBlob blob;
  private long timestamp;
  private ElementKey peerKey;
  private boolean enabled;

  /**
   * When legacyBytes was read, its array becomes the new blob's data and replaces any blob read
   * from its own header. Clearing legacyBytes means a later computeLength writes only the blob.
   */
  @Override
  public final void afterDecrypt() {
    super.afterDecrypt();

    // Convert the deprecated raw bytes into a versioned blob
    if (legacyBytes != null) {
      blob = new ByteBlob(legacyBytes.bytes);
      legacyBytes = null;
    }
  }

  @Override
  public final short getTypeId() {
    return 7705;
  }

  @Override
  public final int readFields(ByteBuffer data) {
    int packetSize = super.readFields(data);
    byte numFields = data.get();
    for (int index = 0; index < numFields; index++) {
      int flags = Serializer.readVarInt(data);
      int fieldHeader = data.getInt();
      int fieldId = fieldHeader;
      int initialPosition = data.position();
      switch (fieldHeader) {
        case 931431019:
          enabled = Serializer.readBoolean(data);
          break;
        case -668811523:
          timestamp = Serializer.readLong(data);
          break;
        case 1109191185:
          deviceId = DeviceId.readFromBuffer(data);
          break;
        case 780988929:
          name = Serializer.readString(data);
          break;
        case 1216985755:
          alias = Serializer.readString(data);
          break;
        case -1876070948:
          descriptor = PrivateKey.decode(data);
          break;
        case -2138172477:
          peerKey = ElementKey.read(data);
          break;
        case -961232864:
          ownerKey = ElementKey.read(data);
          break;
        case -427867956:
          blob = ByteBlob.read(data);
          break;
        case -265713450:
          label = Serializer.readString(data);
          break;
        case 1952399767:
          // RawBlob.read takes every byte still remaining in data, not a length-delimited slice.
          legacyBytes = RawBlob.read(data);
          break;
        default:
          addExtraField(data, flags, fieldId, packetSize);
      }
      readExtraField(data, initialPosition, flags, fieldHeader);
    }
    return packetSize + 1;
  }

  @Override
  public final int computeLength(ByteBuffer data, ByteBuffer buf) {
    int totalLength = super.computeLength(data, buf);
    int groupPos = writeLengthPlaceholder(data);
    // fields written to data: the timestamp, plus the peer key if present
    byte groupCount = 1;
    byte flags = 0;
    int pos = writeLengthPlaceholder(buf);

    // afterDecrypt clears legacyBytes, so this branch writes only when afterDecrypt has not run
    // since the field was read.
    if (legacyBytes != null) {
      int headerPos = writeHeaderPlaceholder(buf, 1952399767);
      legacyBytes.write(buf);
      patchLength(buf, headerPos);
      flags = (byte) (flags + 1);
    }

    {
      // enabled is written to buf unconditionally, so a false value is still sent and flags is
      // always at least 1.
      flags = (byte) (flags + 1);
      int timePos = writeHeaderPlaceholder(buf, 931431019);
      Serializer.writeBoolean(enabled, buf);
      patchLength(buf, timePos);
    }

    {
      // The timestamp always goes to data, even when zero. It is counted by groupCount, not by
      // flags.
      int timePos = writeHeaderPlaceholder(data, -668811523);
      Serializer.writeLong(timestamp, data);
      patchLength(data, timePos);
    }

    if (deviceId != null) {
      flags = (byte) (flags + 1);
      int deviceIdPos = writeHeaderPlaceholder(buf, 1109191185);
      deviceId.toBytes(buf);
      patchLength(buf, deviceIdPos);
    }

    if (name != null) {
      flags = (byte) (flags + 1);
      int namePos = writeHeaderPlaceholder(buf, 780988929);
      Serializer.writeString(name, buf);
      patchLength(buf, namePos);
    }

    if (alias != null) {
      flags = (byte) (flags + 1);
      int aliasPos = writeHeaderPlaceholder(buf, 1216985755);
      Serializer.writeString(alias, buf);
      patchLength(buf, aliasPos);
    }

    if (descriptor != null) {
      flags = (byte) (flags + 1);
      int timePos = writeHeaderPlaceholder(buf, -1876070948);
      descriptor.writeTo(buf);
      patchLength(buf, timePos);
    }

    // The peer key is the only optional field routed to data, which raises that group's count to
    // 2.
    if (peerKey != null) {
      groupCount = 2;
      int accessKeyPos = writeHeaderPlaceholder(data, -2138172477);
      peerKey.write(data);
      patchLength(data, accessKeyPos);
    }

    // Example: with only name and ownerKey set, flags ends at 3 (enabled, name, ownerKey), and
    // groupCount stays 1.
    if (ownerKey != null) {
      flags = (byte) (flags + 1);
      int namePos = writeHeaderPlaceholder(buf, -961232864);
      ownerKey.write(buf);
      patchLength(buf, namePos);
    }

    if (blob != null) {
      flags = (byte) (flags + 1);
      int rawKeyPos = writeHeaderPlaceholder(buf, -427867956);
      blob.write(buf);
      patchLength(buf, rawKeyPos);
    }

    if (label != null) {
      flags = (byte) (flags + 1);
      int namePos = writeHeaderPlaceholder(buf, -265713450);
      Serializer.writeString(label, buf);
      patchLength(buf, namePos);
    }

    // Each buffer is closed with its own count and placeholder position: data through
    // writeFieldGroup and buf through writeField. At most nine buf fields exist, so the byte count
    // cannot overflow.
    writeFieldGroup(data, groupCount, groupPos, totalLength);
    writeField(buf, flags, pos, totalLength);

    return totalLength + 1;
  }
}
