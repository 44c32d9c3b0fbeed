/*
 * Applies an accepted pairing to a room session. It reads the edge meta for the dialog target and
 * its peer and the node meta for the dialog target, then registers a member reference for the
 * dialog target and clears that key from the room's slots and legacy entries. The DeclineHandler
 * stage added in addStages watches lock errors, so a permanent failure on the peer key sends a
 * DECLINES link before the error propagates. With the confirming constructor, a CONFIRMED link
 * becomes the lock hook payload, and readFields and writeFields carry that payload and the dialog
 * target across serialization.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import errors.ConnectionError;
import app.group.GroupElement;
import app.group.NodeRef;
import app.group.ValueLeaf;
import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;
import app.notify.NotificationListener;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

public class ConfirmTransaction extends Transaction
{
	/**
	 * Lock hook payload; it stays null on the declining path (confirmed false) unless readFields
	 * restores it.
	 */
	private ItemBatch	response;
	private String		reason;
	/**
	 * Decides whether applyTransition builds the CONFIRMED link; only the three-argument
	 * constructor sets it true.
	 */
	private boolean		confirmed;
	/**
	 * Key being confirmed and the key DeclineHandler removes; apart from response, it is the only
	 * field that is serialized.
	 */
	ElementKey dialogTarget;
	/**
	 * Key of the requesting side; DeclineHandler treats lock errors on any key other than
	 * dialogTarget as errors on this one.
	 */
	ElementKey peerTarget;

	//@formatter:off
	public ConfirmTransaction(GroupRoom session, 
			ElementKey target, ElementKey requestor)
	{
		super(session);
		this.dialogTarget = target;
		this.peerTarget = requestor;
		this.reason = null;
		this.confirmed = true;
	}

	/**
	 * The byte argument only selects this overload; confirmed stays false so applyTransition
	 * builds no response, and reason keeps its default null.
	 */
	public ConfirmTransaction(GroupRoom session, 
			ElementKey target, ElementKey requestor, byte foo)
	{
		super(session);
		this.dialogTarget = target;
		this.peerTarget = requestor;
		this.confirmed = false;
	}

	/**
	 * Used before readFields; every field starts at its default.
	 */
	public ConfirmTransaction()
	{
	}
	
	@Override
	protected final boolean shouldWrapFailure()
	{
		return true;
	}
	
	@Override
	public final void addStages(ArrayList<TargetFinder> filters)
	{
		super.addStages(filters);
		
		// Superclass stages are added first; the handler gets dialogTarget as the key to remove
		// and peerTarget as the group key.
		filters.add(new DeclineHandler(this, dialogTarget, peerTarget));
	}
	
	@Override
	public final String getName()
	{
		return Messages.translate("Transaction.171");
	}
	
	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lockSet)
	{
		// Entry 0 of the lock set is the room session; the cast relies on the lock stages keeping
		// it first.
		GroupRoom session = (GroupRoom)lockSet.getEntries()[0];

		// The pair (dialogTarget, peerTarget) names the edge between the two keys, while
		// (dialogTarget, dialogTarget) below names the node itself.
		ValueLeaf edge = (ValueLeaf) session.getMetaProvider().getMeta(new KeyPair(dialogTarget, peerTarget));
		
		GroupElement node;
		
		// The unreachable throw inside is what makes the ConnectionError catch legal Java, since a
		// checked exception can only be caught if the try block can throw it.
		try
		{
			// getMeta may raise a ConnectionError it does not declare
			if (false)
				throw (ConnectionError) null;
			node = (GroupElement)session.getMetaProvider().getMeta(new KeyPair(dialogTarget, dialogTarget));
		} catch (ConnectionError e)
		{
			// On ConnectionError the node carried by the error is used, so the member is still
			// added.
			node = (GroupElement)e.getItem();
		}
		
		NodeRef ref = new NodeRef(session.getEncryptionKeyValue(), node, edge);
		
		// The member is registered under dialogTarget with the room's encryption key, then the
		// same key is removed from the slot children and legacy entries so it is recorded only as
		// a member.
		session.addMember(dialogTarget, ref);
		session.getSlots().removeChild(dialogTarget);
		session.removeLegacyEntries(dialogTarget);

		// Only the confirming path produces a payload; reason is null on every shown path.
		if (this.confirmed)
			response = new ItemBatch(
					new NodeLink(rootId, null, dialogTarget, reason, PairStatus.CONFIRMED));
	}

	@Override
	public final void onCompleted(MetaTransactionResponse metaManager, NotificationListener listener)
	{
		super.onCompleted(metaManager, listener);
		
		// dialogTarget is null only for an instance deserialized without that field, and then no
		// refresh is requested.
		if (this.dialogTarget != null)
			listener.onRefresh();
	}
	
	@Override
	protected final ItemBatch getLockHook()
	{
		return response;
	}

	@Override
	public final short getTypeId()
	{
		return (short)0xab;
	}

	@Override
	public final int readFields(ByteBuffer buffer)
	{
		int sizes = super.readFields(buffer);
		// Layout: a field count byte, then per field the flags, an int id and the body. Ids must
		// match writeFields, unknown ids go to addExtraField, and readExtraField runs after each
		// field with its start position.
		byte counter = buffer.get();
		for(int ctr = 0; ctr < counter; ++ctr)
		{
			final int s = Serializer.readFlags(buffer);
			final int id = buffer.getInt();
			final int start = buffer.position();
			switch(id)
			{
				case -1420601579:
					response = (ItemBatch)BaseMessage.deserialize(buffer);
					break;

				case 506342240:
					dialogTarget = ElementKey.read(buffer);
					break;

				default:
					addExtraField(buffer, s, id, sizes);
					break;
			}

			readExtraField(buffer, start, s, id);
		}
		// Adds one for this class's field group to the superclass's count, matching writeFields.
		return sizes + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer)
	{
		int s = super.writeFields(buffer);
		byte count = 0;
		// The group length slot is reserved before any field; writeFieldGroup fills it and the
		// count after both optional fields. peerTarget, reason and confirmed are not written.
		int patchpos = writeLengthPlaceholder(buffer);

		if(this.response != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, -1420601579);
			this.response.toBytes(buffer);
			patchLength(buffer, st);
		}

		if(this.dialogTarget != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, 506342240);
			this.dialogTarget.write(buffer);
			patchLength(buffer, st);
		}

		writeFieldGroup(buffer, count, patchpos, s);
		return s + 1;
	}
}
