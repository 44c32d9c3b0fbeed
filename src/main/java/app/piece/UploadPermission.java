/*
 * Reads and writes a versioned binary record: a version byte of 1, a file hash, a rights set, a
 * one-byte count and that many block indexes, one key and signature per index, then a one-byte
 * length and that many extra bytes. writeTo writes the fields in the order readFrom parses them,
 * so a written record reads back the same.
 */
package app.piece;

import app.block.ShardId;
import net.jalriro.address.BoxId;

import java.nio.ByteBuffer;

public class UploadPermission
{
  private final PieceHash fileHash;
  private final PieceSet accessRights;
  private final byte[] blockIndexes;
  private final ShardId[] blockKeys;
  private final BoxId[] blockSignatures;
  private final byte[] extraData;
  
  private UploadPermission(ByteBuffer buf)
  {
    byte version = buf.get();
    assert version == 1;
    this.fileHash = PieceHash.read(buf);
    this.accessRights = PieceSet.read(buf);
    // The count is read as a signed byte, so only counts of 0 to 127 give a valid array size; the
    // extra-data length below works the same way.
    int count = buf.get();
    this.blockIndexes = new byte[count];
    buf.get(blockIndexes);
    this.blockKeys = new ShardId[blockIndexes.length];
    this.blockSignatures = new BoxId[blockIndexes.length];
    for (int a=0;a<blockKeys.length;a++)
    {
      blockKeys[a] = ShardId.read(buf);
      blockSignatures[a] = BoxId.read(buf);
    }
    int extraDataLength = buf.get();
    extraData = new byte[extraDataLength];
    buf.get(extraData);
  }
  /**
   * Scans the parallel arrays and returns the key at the first position whose index matches, or
   * null when the index is absent.
   */
  public final ShardId findBlockKey(byte blockIndex)
  {
    for (int a=0;a<blockIndexes.length;a++) {
		if (blockIndexes[a] == blockIndex) return blockKeys[a];
	}
    return null;
  }
  public final byte[] getBlockIndexes()
  {
    return blockIndexes;
  }
  public final ShardId[] getBlockKeys()
  {
    return blockKeys;
  }
  @Override
public String toString()
  {
    return "Upload permission for "+fileHash+" (blocks: "+blockKeys.length+")";
  }
  public final void writeTo(ByteBuffer buf)
  {
    buf.put((byte) 1);
    fileHash.write(buf);
    accessRights.write(buf);
    buf.put((byte) blockIndexes.length);
    buf.put(blockIndexes);
    for (int a=0;a<blockIndexes.length;a++)
    {
      blockKeys[a].write(buf);
      blockSignatures[a].toBytes(buf);
    }
    buf.put((byte) extraData.length);
    buf.put(extraData);
  }
  public static UploadPermission readFrom(ByteBuffer buf)
  {
    return new UploadPermission(buf);
  }
}
