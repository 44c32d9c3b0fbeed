/*
 * A message of type 1415 that gathers a change set: contents paired with references, saved
 * requests that pair content with a key, and operations, of which TypedOp and DeleteOp get special
 * handling. The add methods turn ReferenceContent into operations and store other content as saved
 * requests. The query methods then filter the operations by type. The operations and savedRequests
 * lists are created lazily. writeFields writes each of the six fields only when it is non-null,
 * and readFields matches fields by hash.
 */
package message2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.MachineId;
import app.access.Reference;
import app.codec2.Serializer;
import app.ops.DeleteOp;
import app.ops.Operation;
import app.ops.TypedOp;
import app.policy.KeyedSelector;
import app.policy.SavedRequest;
import app.serial.reader.BaseMessage;
import app.upload3.BlobRecord;
import blobs.Piece;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.QuotaExceededException;
import session.SessionView;
import store.content.Content;
import store.content.ReferenceContent;
import sys.Sink;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A list of operations.
 */
public class ChangeSet extends BaseMessage {
	
	private static final Logger LOG = LoggerFactory.getLogger(ChangeSet.class);
	
	/**
	 * The session's account id becomes the state and must not be null. QuotaExceededException is
	 * thrown when isOverQuota returns false, after every field has been set.
	 */
	public ChangeSet(SessionView sessionView, MachineId rootFolder) throws QuotaExceededException {
		this();
		
		this.state = sessionView.getAccountId();
		assert (this.state != null);
		
		this.rootFolder  = rootFolder;
		if (!sessionView.getQuota().isOverQuota())
			throw new QuotaExceededException();
	}
	/**
	 * The given list itself becomes savedRequests, so addContent and removeMatchingRequests later
	 * change the caller's list.
	 */
	public ChangeSet(ArrayList<SavedRequest> list) {
		this();
		this.savedRequests = list;
	}
	public ChangeSet() {
		this.state = ElementKey.ROOT_KEY;
		this.references = new ArrayList<Reference>();
		this.contents   = new ArrayList<Content>();
	}
	/**
	 * Counts contents plus TypedOp operations, and delete operations do not count. For example, no
	 * contents and two DeleteOps give n = 0, so the set is empty, while one TypedOp gives n = 1.
	 * The field is read directly, so this check never creates an operations list.
	 */
	public final boolean isEmpty()
	{
		int n = this.contents.size();
		if (this.operations != null)
		{
			for (Operation o : this.operations)
			{
				if (o instanceof TypedOp)
				{
					n++;
				}
				else
				{
					assert (o instanceof DeleteOp);
				}
			}
		}
		return n == 0;
	}
	public final void setState(ElementKey state) {
		this.state = state;
	}
	public final ElementKey getState() {
		return this.state;
	}
	/**
	 * For ReferenceContent the selector turns the content's pair into the operation that is added,
	 * with no header check. Other content goes to the two-argument overload.
	 */
	public final void addContent(Content content, KeyPair key, KeyedSelector selectorUpdater) {
		if (content instanceof ReferenceContent) {
			Piece pair = ((ReferenceContent)content).toPair();
			Operation entry = selectorUpdater.applyTo(pair);
			this.operations().add(entry);
		}
		else {
			this.addContent(content, key);
		}
	}
	/**
	 * Both branches go through the lazy getters, so even a skipped deletion leaves an empty
	 * operations list, which writeFields then writes.
	 */
	public final void addContent(Content content, KeyPair key) {
		if (content instanceof ReferenceContent) {
			ArrayList<Operation> ops = this.operations();
			Piece pair = ((ReferenceContent)content).toPair();
			
			// Blobs whose header does not match the given key are not deleted, only logged.
			if (BlobRecord.parseHeader(pair.getTag().getIndex()).equals(key))
				ops.add(new DeleteOp(pair));
			else
				LOG.warn("Skipped blob deletion due to bug 6895 @HIGHPRIO:" + pair + ", " + key);
		}
		else  {
			SavedRequest pair = new SavedRequest(content,key);
			this.savedRequests().add(pair);
		}
	}
	public final void addOperation(Operation operation) {
		assert (!ElementKey.ROOT_KEY.equals(this.state));
		this.operations().add(operation);
	}
	public final void applyDeletesTo(KeyedSelector selectorUpdater) {
		ArrayList<Operation> ops = this.operations();
		for (Operation operation : ops) {
			if (operation instanceof DeleteOp) {
				selectorUpdater.applyTo(operation);
			}
		}
	}
	/**
	 * Contents and references are appended together, so equal indices pair each content with its
	 * reference.
	 */
	public final void addReference(Content content, Reference ref) {
		assert (!ElementKey.ROOT_KEY.equals(this.state));
		this.contents.add(content);
		this.references.add(ref);
	}
	public final void forEachTyped(Sink<TypedOp> sink) {
		ArrayList<Operation> ops = this.operations();
		for (Operation op : ops) {
			if (op instanceof TypedOp) {
				sink.accept((TypedOp)op);
			}
		}
	}

	public final Collection<DeleteOp> getBlobEntries() {
		ArrayList<DeleteOp> result = new ArrayList<DeleteOp>();
		ArrayList<Operation> ops = this.operations();
		for (Operation op : ops) {
			if (op instanceof DeleteOp) {
				result.add((DeleteOp)op);
			}
		}
		return result;
	}
	/**
	 * Returns true when every operation has a non-null key, and also when there are none. Calling
	 * it creates the operations list if it is absent.
	 */
	public final boolean hasAllData() {
        for (Operation operation : this.operations()) {
            if (operation.getKey() != null) continue;
            return false;
        }
        return true;
	}
	/**
	 * Created on first use. Because writeFields writes any non-null list, calling this once adds
	 * an empty operations field to the output.
	 */
	private ArrayList<Operation> operations() {
		if (this.operations == null) {
			this.operations  = new ArrayList<Operation>();
		}
		return this.operations;
	}
	/**
	 * Removes each saved request whose header equals the key of any content in the set. An empty
	 * set removes nothing.
	 */
	public final void removeMatchingRequests(Set<Content> set) {
		Iterator<SavedRequest> iterator = this.savedRequests().iterator();
		while (iterator.hasNext()) {
			SavedRequest localSavedRequest = iterator.next();
			boolean removeCondition = false;
			Iterator<Content> contIterator = set.iterator();
			while (contIterator.hasNext()) {
				Content content = contIterator.next();
				if (!content.getKey().equals(localSavedRequest.header)) continue;
				removeCondition = true;
			}
			if (removeCondition) {
				iterator.remove();
			}
		}
	}

	private ArrayList<SavedRequest> savedRequests() {
		if (this.savedRequests == null) {
			this.savedRequests = new ArrayList<SavedRequest>();
		}
		return this.savedRequests;
	}
	/**
	 * The no-argument constructor sets this to ROOT_KEY, and addOperation and addReference assert
	 * it has been changed from that value.
	 */
	private ElementKey state;
	private ArrayList<Content> contents;
	private ArrayList<Reference> references;
	private MachineId rootFolder;
	private ArrayList<SavedRequest> savedRequests;
	/**
	 * Null until operations() or readFields creates it. While it is null, the field is left out of
	 * the output.
	 */
	private ArrayList<Operation> operations;

	@Override
	public final short getTypeId() {
		return 1415;
	}

	/**
	 * Leaves every field null, unlike the no-argument constructor, so writing before readFields
	 * emits no fields of its own.
	 */
	public ChangeSet(byte b) {}

	/**
	 * The hash chooses the target field and unknown hashes go to addExtraField. readExtraField
	 * runs for every field with the position just after the hash. A list read here replaces any
	 * list built earlier.
	 */
	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);

		byte fieldCount = buffer.get();
		for (byte fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
			int fieldType = Serializer.readTag(buffer);
			int fieldHash = buffer.getInt();
			int position = buffer.position();

			switch (fieldHash) {
				case 0x71a6ee6d: {/* operations */
					int count = Serializer.readCount(buffer);
					this.operations = new ArrayList<Operation>(count);
					for (int i = 0; i < count; i++)
						this.operations.add(Operation.deserialize(buffer));
					break;
				}
				case 0xeaa09665: {/* savedRequests */
					int count = Serializer.readCount(buffer);
					this.savedRequests = new ArrayList<SavedRequest>(count);
					for (int i = 0; i < count; i++)
						this.savedRequests.add(SavedRequest.read(buffer));
					break;
				}
				case 0x5b0d402: {/* contents */
					int count = Serializer.readCount(buffer);
					this.contents = new ArrayList<Content>(count);
					for (int i = 0; i < count; i++)
						this.contents.add(Content.fromBuffer(buffer));
					break;
				}
				case 0x31314447: /* rootFolder */
					this.rootFolder = MachineId.read(buffer);
					break;
				case 0xc42a6420: {/* references */
					int count = Serializer.readCount(buffer);
					this.references = new ArrayList<Reference>(count);
					for (int i = 0; i < count; i++)
						this.references.add(Reference.read(buffer));
					break;
				}
				case 0x6583355: /* state */
					this.state = ElementKey.read(buffer);
					break;
				default:
					addExtraField(buffer, fieldType, fieldHash, size);
					break;
			}

			readExtraField(buffer, position, fieldType, fieldHash);
		}

		return 1 + size;
	}

	/**
	 * Each present field gets a header placeholder holding its hash, which is patched with the
	 * length afterwards. The countdown on size asserts that the number of entries written matches
	 * the count written first.
	 */
	@Override
	public final int writeFields(ByteBuffer buffer) {
		int baseCount = super.writeFields(buffer);
		int fieldCount = 0;
		int lengthPlaceholder = writeLengthPlaceholder(buffer);

		if (this.operations != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x71a6ee6d);
			int size = this.operations.size();
			Serializer.writeCount(size, buffer);
			for (Operation entry : this.operations) {
				entry.write(buffer);
				size--;
			}
			assert (size == 0);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.savedRequests != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0xeaa09665);
			int size = this.savedRequests.size();
			Serializer.writeCount(size, buffer);
			for (SavedRequest entry : this.savedRequests) {
				entry.write(buffer);
				size--;
			}
			assert (size == 0);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.contents != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x5b0d402);
			int size = this.contents.size();
			Serializer.writeCount(size, buffer);
			for (Content entry : this.contents) {
				entry.toBytes(buffer);
				size--;
			}
			assert (size == 0);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.rootFolder != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x31314447);
			this.rootFolder.write(buffer);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.references != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0xc42a6420);
			int size = this.references.size();
			Serializer.writeCount(size, buffer);
			for (Reference entry : this.references) {
				entry.write(buffer);
				size--;
			}
			assert (size == 0);
			patchLength(buffer, headerPlaceholder);
		}

		if (this.state != null) {
			fieldCount++;

			int headerPlaceholder = writeHeaderPlaceholder(buffer, 0x6583355);
			this.state.write(buffer);
			patchLength(buffer, headerPlaceholder);
		}

		// Cast to byte to match the single byte readFields reads. At most six fields are counted
		// here.
		writeFieldGroup(buffer, (byte) fieldCount, lengthPlaceholder, baseCount);

		return 1 + baseCount;
	}
}
