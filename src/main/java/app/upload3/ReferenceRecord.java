package app.upload3;

import app.access.KeyPair;
import app.entity2.ContentRef;
import app.policy.KeyedSelector;
import message2.ChangeSet;
import store.content.Content;
import store.content.ReferenceContent;

/**
 * A child of {@link ContentRecord}. Represents a file which has already been
 * uploaded as a blob, and a {@link Content} has already been created for it.
 */
public class ReferenceRecord extends ContentRecord
{
	private ReferenceContent content;

	/**
	 * Cache timing is kept, so the ref is flushed if the original ref is flushable. The existing
	 * content is reused unchanged, and newVersion is ignored.
	 */
	public ReferenceRecord(ContentRef c)
	{
		super(c, true);
		this.content = (ReferenceContent) c.getContent();
	}

	@Override
	protected final Content buildContent(ChangeSet output, KeyPair owner, int newVersion, KeyedSelector privateArea, byte qos)
	{
		// The owner in the stored reference header must match the adding owner. This is checked
		// only with assertions on.
		assert BlobRecord.parseHeader(content.getReference().getIndex()).equals(owner);

		output.addOperation(privateArea.buildWithFlag(content.toPair(), qos));
		return content;
	}
}
