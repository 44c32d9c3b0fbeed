/*
 * Transaction that replaces the content reference of one versioned entry and posts any child links
 * this produces once the transaction completes. addStages appends the KeyedSelector as an extra
 * target-finding stage. applyTransition calls replaceRef with the change set, selector, reference
 * and blob record, and collects each non-null ChildLink. onCompleted then schedules a post for
 * each collected link under the session and key. The collected links are encoded as a count
 * followed by each link.
 */
package app.transaction2;

import message2.ChangeSet;
import app.entity2.ChildLink;
import app.entity2.ContentRef;
import app.entity2.VersionedEntry;
import app.lock.rule.TargetFinder;
import app.notify.NotificationListener;
import app.policy.KeyedSelector;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.transaction.LockSet;
import app.transaction3.PostedLinkScheduler;
import app.codec2.Serializer;
import app.upload3.BlobRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ItemsTransaction extends Transaction
{
    @Override
    protected final boolean shouldWrapFailure() {
        return true;
    }

	@Override
	public final void addStages(final ArrayList<TargetFinder> s) {
		super.addStages((s));
		// The selector is appended after all of the parent's stages.
		s.add((selector));
	}

    @Override
    protected final void applyTransition(final LockSet locks) {
        final VersionedEntry i = ((VersionedEntry) locks.getEntries()[0]);
        // This check runs only with assertions enabled; the transaction's key must equal the
        // locked entry's key.
        assert  key.equals( i.getKey());

        final ChildLink m = i.replaceRef(changes, selector, ((ref)), blob);
        if (m != null) {
            // The list is created on first use, so it stays null when replaceRef yields nothing;
            // writeFields then skips the field and onCompleted posts nothing.
            if (links == null) {
                links = new ArrayList<ChildLink>();
            }
            links.add(m);
        }
    }

	@Override
	protected final ChangeSet getCompletionHook() {
		// This is the same ChangeSet that applyTransition passes to replaceRef.
		return  changes;
	}

	@Override
	protected final synchronized void onCompleted(final MetaTransactionResponse  t, final NotificationListener listener) {
		// Parent completion runs before any link is posted.
		super.onCompleted(t, listener);
        if (links != null) {
            for (ChildLink j : links) {
                PostedLinkScheduler.schedulePost(session, key, j);
            }
        }
	}

	private KeyedSelector  selector;
	private ChangeSet changes;
    private ArrayList<ChildLink> links;
    private ContentRef ref;
    private BlobRecord blob;

/*<BLOCK2>*/
/*<MACHINEGENERATED>*/

    @Override
    public final short getTypeId() {
        return (short)267;
    }

    @Override
    public final int readFields(final ByteBuffer buffer) {
        int length = super.readFields(buffer);

        final byte fields = buffer.get();
        for (int fieldIndex = 0; fieldIndex < fields; ++fieldIndex) {
            final int fieldLength = Serializer.readLength(buffer);
            final int fieldId = buffer.getInt();
            final int fieldOffset = buffer.position();
            switch (fieldId) {
            case 0x7E49141F:
                /*<FIELD>*/
                final int count = Serializer.readCount(buffer);
                // The decoded count sizes the list; for example, a count of 2 reads two ChildLink
                // values in order.
                links = new ArrayList<ChildLink>(count);
                for (int i = 0; i < count; ++i) {
                    final ChildLink m = ChildLink.read(buffer);
                    links.add(m);
                }
                break;
            default:
                addExtraField(buffer, fieldLength, fieldId, length);
                break;
            }
            /*<SKIP-FIELD-OTHERWISE>*/
            readExtraField(buffer, fieldOffset, fieldLength, fieldId);
        }

        length += 1;
        return length;
    }

    @Override
    public final int writeFields(final ByteBuffer encodeIn) {
        int fields = super.writeFields(encodeIn);

        byte myFields = (byte) 0;
        final int lengthOffset = writeLengthPlaceholder(encodeIn);

        if (null != links) {
            /*<FIELD>*/
            ++myFields;
            final int fieldHeader = writeHeaderPlaceholder(encodeIn, 0x7E49141F);
            // i starts at the count being written and drops by one per link, so the assert below
            // checks that the count matches the links written.
            int i = links.size();
            Serializer.writeCount(i, encodeIn);
            for (final ChildLink m : links) {
                m.write(encodeIn);
                --i;
            }
            assert  0 == i;
            patchLength(encodeIn, fieldHeader);
        }

        writeFieldGroup(encodeIn, myFields, lengthOffset, fields);
        fields += 1;
        return fields;
    }

/*</MACHINEGENERATED>*/
/*</BLOCK2>*/
};
