/*
 * Records a file stored as an uploaded blob, built either from a finished StreamParser or from an
 * existing reference ContentRef. buildContent writes a 23-byte key header holding a version byte,
 * the new version and the owner. It wraps that header in a ReferenceContent and adds an operation
 * to the change set. parseHeader reads the owner back from such a header.
 */
package app.upload3;

import app.access.KeyPair;
import app.codec2.Formats;
import app.entity2.ContentRef;
import app.ops.Digest23;
import app.policy.KeyedSelector;
import app.security.SymmetricKey;
import blobs.BlobId;
import message2.ChangeSet;
import java.nio.ByteBuffer;
import stream.transfer.StreamParser;
import store.content.Content;
import store.content.ReferenceContent;

/**
 * A child of {@link ContentRecord}. Represents a file that is uploaded as a
 * blob and added as a {@link ReferenceContent} pointing to its {@link BlobId}.
 */
public class BlobRecord extends ContentRecord
{
	private BlobId blobId;

	/**
	 * Never assigned by the ContentRef constructor, so it is null there.
	 */
	private StreamParser uploadStream;
	
	private long blobSize;
	
	public BlobRecord(StreamParser s, long size)
	{
		// Key size is the size read from the file, while blob size is the size of the parser's
		// result.
		this(s.getFileStats(), s.getChecksum(), size, s.getResult().getSize());
	
		this.uploadStream = s;
	}

	private BlobRecord(BlobId blobId, SymmetricKey checksum, long keySize, long blobSize) 
	{
		// Both flags are false, so createRecord never flushes a record built this way.
		super(checksum, keySize, false, false);
		this.blobId = blobId;
		this.blobSize = blobSize;
	}
	
	public BlobRecord(ContentRef c)
	{
		super(c, false);
		blobId  = ((ReferenceContent)c.getContent()).getLocator();
		blobSize = c.getContent().getSize();
	}

	
	public static KeyPair parseHeader(Digest23 header)
	{
		ByteBuffer buff = ByteBuffer.wrap(header.getBytes());
		
		byte version = buff.get();
		assert version == 1;
		
		// skip the record version
		buff.getInt();
		
		return KeyPair.read(buff);
	}
	
	@Override
	protected final Content buildContent(ChangeSet output, KeyPair owner, int newVersion, KeyedSelector privateArea, byte qos)
	{
		// One version byte plus four for the int leaves 18 bytes for the owner; the assert checks
		// this by requiring the buffer to be exactly full.
		ByteBuffer buff = ByteBuffer.allocate(23);
		buff.put((byte)1);
		buff.putInt(newVersion);
		owner.write(buff);
		assert buff.remaining() == 0;
		
		Digest23 contentKey = new Digest23(buff.array());
		
		ReferenceContent result = new ReferenceContent(blobId, blobSize, privateArea.getCurrent(), contentKey);

		output.addOperation(privateArea.buildWithContext(result.toPair(), uploadStream, qos));
		return result;
	}
	
	@Override
	public String toString()
	{
		return "Blob "+blobId+" of size "+Formats.formatBytes((double) blobSize);
	}
}
