/*
 * Describes a file split into fixed-size chunks by its total size, chunk count and chunk size, and
 * maps file offsets to a chunk index and an offset within that chunk. When the size is not a
 * multiple of the chunk size, effectiveSize rounds it up with CryptoUtils, so the last chunk's
 * stored length can exceed its plain length. The three values are serialized as tagged fields
 * through the BaseMessage field hooks.
 */
package localcache;

import app.serial.reader.BaseMessage;

import app.codec2.Serializer;

import com.lanladex.common.security.provider.CryptoUtils;

import java.nio.ByteBuffer;

//Metadaten einer Datei, die aus Chunks unveränderlicher Größe (chunkSize) besteht

public class 
    ChunkLayout
    extends BaseMessage
{
    private long totalSize; // Größe der Datei
    private int count; // Anzahl der Chunks
    private int chunkSize; // Größe aller außer dem letzten Chunk

    public
        ChunkLayout( long totalSize, int count, int chunkSize )
    {
        this.totalSize = totalSize;
        this.count = count;
        this.chunkSize = chunkSize;
    }

    @Override
    public final short getTypeId() { return 1108; }    

    public final int getCount() { return count; }

    public final int
        chunkLengthAt( int n )
    {
        // With totalSize 10 and chunkSize 4, chunk 2 gets min(4, 10 - 8) = 2 bytes and the earlier
        // chunks get 4.
        return (int)Math.min( this.chunkSize, this.totalSize - (long)n * this.chunkSize );
    }

    public final int
        lastChunkLengthAt( int n )
    {
        // Only the last chunk is measured against effectiveSize instead of totalSize, so any
        // padding from the round-up lands in it.
        if (!isLast( n ))
            return this.chunkSize;
        else
            return (int)Math.min( this.chunkSize, this.effectiveSize() - (long)n * this.chunkSize );
    }

    public final long
        effectiveSize()
    {
        return !hasPartialLast() ? this.totalSize : CryptoUtils.roundUpToBlock( this.totalSize );
    }

    public final boolean
        isLast( int n )
    {
        return n == this.count - 1;
    }

    public final long
        offsetOf( int n )
    {
        return (long)n * this.chunkSize;
    }

    public final int
        chunkIndexOf( long offset )
    {
        // Offsets at or past totalSize give -1; with chunkSize 4, offset 9 maps to chunk 2 and
        // chunkOffsetOf gives 1, while offset 10 gives -1 from both.
        return offset >= this.totalSize ? -1 : (int)(offset / (long)this.chunkSize);
    }

    public final int
        chunkOffsetOf( long offset )
    {
        return offset >= this.totalSize ? -1 : (int)(offset % (long)this.chunkSize);
    }

    public final boolean
        hasPartialLast()
    {
        // A chunkSize of 0 makes this and the two offset helpers throw ArithmeticException.
        return (this.totalSize % (long)this.chunkSize != 0);  }

    @Override
    public final String
        toString()
    {
        return this.totalSize + ", " + count + ", " + this.chunkSize;
    }


    /**
     * The no-argument form leaves all three values at zero until readFields fills them.
     */
    public ChunkLayout() {
        super();
    }
    
	/**
	 * Reads a field count, then for each field its type and id. Known ids set the matching value
	 * and others are kept as extra fields. The ids must match those writeFields writes.
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int ret = super.readFields(buffer);
		int num = buffer.get();
		for (int i = 0; i < num; i++) {

		int fieldType = Serializer.readFieldType(buffer);
		int fieldId = buffer.getInt();
		// The position before the value is saved so readExtraField can start from it after the
		// switch has consumed the value.
		int fieldBlockPos = buffer.position();

		switch (fieldId) {
		case 872417838:
			chunkSize = Serializer.readInt(buffer);
			break;

		case 1439674534:
			count = Serializer.readInt(buffer);
			break;

		case 3530753:
			totalSize = Serializer.readLong(buffer);
			break;

		default:
			addExtraField(buffer, fieldType, fieldId, ret);
			break;
		}

		readExtraField(buffer, fieldBlockPos, fieldType, fieldId);
	}
	
		return ret+1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int ret = super.writeFields(buffer);


		// Each value sits behind a header placeholder that patchLength fills once the value's size
		// is known, and writeFieldGroup settles the whole group against startPos at the end.
		int startPos = writeLengthPlaceholder(buffer);

		// fields
		int thisPos = writeHeaderPlaceholder(buffer, 872417838);
		Serializer.writeInt(chunkSize, buffer);
		patchLength(buffer,thisPos);

		thisPos = writeHeaderPlaceholder(buffer, 1439674534);
		Serializer.writeInt(count, buffer);
		patchLength(buffer,thisPos);

		thisPos = writeHeaderPlaceholder(buffer, 3530753);
		Serializer.writeLong(totalSize, buffer);
		patchLength(buffer,thisPos);

		// everything is written
		writeFieldGroup(buffer,(byte) 3, startPos, ret);
		return ret + 1;
	}    
}
