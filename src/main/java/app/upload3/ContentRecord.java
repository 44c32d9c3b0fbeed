package app.upload3;

import app.access.KeyPair;
import app.entity2.ContentRef;
import app.policy.KeyedSelector;
import app.security.SymmetricKey;
import message2.ChangeSet;
import store.content.Content;

/**
 * Base class for the different ways of adding a {@link Content} to a
 * {@link ChangeSet}.
 * 
 * {@link ContentRecord#createFor(ContentRef, boolean)} will either return a 
 * {@link DirectRecord}, a {@link ReferenceRecord} or a {@link BlobRecord}.
 */
public abstract class ContentRecord
{
	/**
	 * Passed to each new ContentRef as its key; the ref built from an existing ref reuses that
	 * ref's key.
	 */
	private SymmetricKey header;

	private long         size;

	private boolean cacheable;

	private boolean flushable;

	public ContentRecord(SymmetricKey header, long size, boolean cacheable, boolean flushable)
	{
		this.size = size;
		this.header = header;
		this.cacheable = cacheable;
		this.flushable = flushable;
	}

	public ContentRecord(ContentRef ref, boolean preserveCacheTiming)
	{
		this(ref.getKey(), ref.getSize(), preserveCacheTiming, ref.isFlushable());
	}

	/**
	 * Template step: the subclass builds the content, then the ref wraps it with the header,
	 * owner, node and size. The ref is flushed only when both flags are set.
	 */
	public final ContentRef createRecord(ChangeSet changes, KeyPair keys, int version, KeyedSelector privateArea, byte qosId)
	{
		Content content = buildContent(changes, keys, version, privateArea, qosId);
		ContentRef record = new ContentRef(content, header, keys.getOwner(), privateArea.getNode(), size);
		if (cacheable && flushable) record.flush();
		return record;
	}

	/**
	 * A null ref gives null. Format 5 content gives a ReferenceRecord if cache timing is kept,
	 * otherwise a BlobRecord. Any other format gives a DirectRecord.
	 */
	public static ContentRecord createFor(ContentRef content, boolean preserveCacheTiming)
	{
		// format 5 is content that refers to an uploaded blob
		return
		content == null? null : 
		content.getContent().getType()==5 ? (preserveCacheTiming ? new ReferenceRecord(content): new BlobRecord(content)) : new DirectRecord(content, preserveCacheTiming);
	}

	protected abstract Content buildContent(ChangeSet changes, KeyPair keys, int version, KeyedSelector privateStorage, byte qosId);
}
