package app.upload3;

import app.access.KeyPair;
import app.access.Reference;
import app.entity2.ContentRef;
import app.policy.KeyedSelector;
import app.security.SymmetricKey;
import message2.ChangeSet;
import store.content.Content;
import store.content.SizedContent;

/**
 * A child of {@link ContentRecord}. This represents a file that is too small to
 * warrant a blob upload and has been read into memory.
 */
public final class DirectRecord extends ContentRecord
{
	private Content content;

	/**
	 * Both flags are false, so createRecord never flushes content built here.
	 */
	public DirectRecord(Content c, SymmetricKey key, long size)
	{
		super(key, size, false, false);
		this.content = c;
	}

	public DirectRecord(ContentRef ref, boolean preserveCacheTiming)
	{
		super(ref, preserveCacheTiming);
		content = ref.getContent();
	}

	@Override
	protected final Content buildContent(ChangeSet output, KeyPair owner, int newVersion, KeyedSelector privateArea, 
			byte qos)
	{
		// Only SizedContent gets a reference in the change set. Other content is returned without
		// touching the change set.
		if (content instanceof SizedContent) 
		{
			Reference reference = new Reference(privateArea.getCurrent(), owner, qos);
			output.addReference(content, reference);
		}
		return content;
	}
}
