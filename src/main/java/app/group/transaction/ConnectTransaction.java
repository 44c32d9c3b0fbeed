/*
 * Confirms a pending group member and emits a CONNECTED link for it. The constructor takes the
 * member key from the value's owner and the role key from its next node. applyTransition finds the
 * member on the locked entry page, marks it confirmed against that role's store if needed, then
 * decrypts the role key to recover the member id for the link. dispatch takes the normal path when
 * the root role is a group admin and otherwise sends the response through visitBatchUpdate with a
 * ConnectResponseForwarder; the response and both keys survive serialization.
 */
package app.group.transaction;

import app.fault.FacadeBaseException;
import app.access.ElementKey;
import app.access.Privilege;
import app.activity.Record;
import app.change.NodeLink;
import app.change.PairStatus;
import app.codec2.Serializer;
import app.entity.Element;
import errors.ConnectionError;
import app.fault.AbortException;
import app.group.AuthKey;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.group.ValueLeaf;
import app.lock.ItemBatch;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;
import lombok.SneakyThrows;
import errors.ElementException;

public final class ConnectTransaction extends Transaction
{
	private ItemBatch response;
	private ElementKey localTarget;
	private ElementKey		remoteTarget;

	public ConnectTransaction(ElementKey seen, ValueLeaf value)
	{
		// The seen key is passed twice and the value's parent key last; both targets are then read
		// from the value, so value must be non-null.
		super(value.getSession(), seen, seen, value.getParentKey());

		this.localTarget = value.getOwner();
		this.remoteTarget = value.getNextNode();
	}

	public ConnectTransaction()
	{
	}

	@Override
	protected final boolean isRetryable()
	{
		return false;
	}

	@Override
	protected final boolean shouldWrapFailure()
	{
		return true;
	}
	
	@Override
	protected final Privilege [] toLevels(Element [] entries)
	{
		// The same single privilege is required whatever the locked entries are.
		return new Privilege [] { Privilege.CONFIRM_MEMBERS };
	}
	
	@Override
	public final String getName()
	{
		return Messages.translate("Transaction.187");
	}
	
	@Override
	protected final void applyTransition(LockSet lockSet) throws ConnectionError, AbortException
	{
		// Relies on lock order: entry 0 is the group and entry 1 the entry page that holds
		// localTarget.
		GroupElement group = (GroupElement)lockSet.getEntries()[0];

		EntryPage aPage = (EntryPage)lockSet.getEntries()[1];

		AuthKey member = aPage.findEntry(this.localTarget);

		// A member missing from the page aborts the whole transaction, and no link is built.
		if (member == null)
			throw new AbortException();

		// An already confirmed member is not marked again; marking uses the store of the role
		// found under remoteTarget.
		if (!member.isConfirmed())
			member.markConfirmed(group.getRole(remoteTarget).getStore());

		// compute the group secret using the session target
		SymmetricKey myKey = group.decryptRoleKey(remoteTarget);

		try
		{
			// Link fields are the group owner, the member id, the id recovered with the decrypted
			// role key, no reason, and CONNECTED; myKey must be decrypted before this block.
			NodeLink link = new NodeLink(group.getOwner(), member.getMemberId(), member.recoverMemberId(myKey), null, PairStatus.CONNECTED);

			response = new ItemBatch(link);

		} catch (CryptoException e)
		{
			// A CryptoException surfaces as an unchecked BaseRuntimeException, so no checked
			// crypto failure leaves this method.
			throw new BaseRuntimeException();
		}
	}


	@Override
	protected final ItemBatch getLockHook()
	{
		return response;
	}

	@Override
	@SneakyThrows({ElementException.class, FacadeBaseException.class})
	public final void dispatch(MessageVisitor sender, Record record, StatusNoticeHandler handler) throws ConnectionError
	{
		// store is the underlying lock transaction; the session element of its first element is
		// the group whose root role picks the dispatch path.
		app.transaction.Transaction tx = this.store;
		Element [] elements = tx.getElements();
		GroupElement entry = (GroupElement)elements[0].getSessionElement();

		Role aRole;

		// attempt to load the root as admin for owner confirmation
		aRole = entry.loadRootElement();

		// Admins dispatch normally; others send the response as a batch update signed with their
		// role's signature, and replies reach handler through the forwarder.
		if (aRole.isGroupAdmin())
			super.dispatch(sender, record, handler);
		else
			sender.visitBatchUpdate(new ConnectResponseForwarder(this, handler), tx.getTargets(),
					response, record, aRole.getSignature());
	}


	@Override
	public final short getTypeId()
	{
		return (short)0xbb;
	}

	@Override
	public final int readFields(ByteBuffer buffer)
	{
		int sizes = super.readFields(buffer);
		// Same field layout as writeFields: count byte, then flags, id and body per field; unknown
		// ids go to addExtraField.
		byte counter = buffer.get();
		for(int ctr=0; ctr<counter; ++ctr)
		{
			int s = Serializer.readFlags(buffer); int __currentID_ = buffer.getInt();
			int start = buffer.position();
			switch(__currentID_)
			{
				case -1420601579:
					response =(ItemBatch)BaseMessage.deserialize(buffer);
				break;
				case 939877134:
					localTarget = ElementKey.read(buffer); 
				break;
				case 1376864777:
					remoteTarget = ElementKey.read(buffer); 
				break;
				default: addExtraField(buffer, s, __currentID_, sizes); break;
			}
			readExtraField(buffer, start, s, __currentID_);
		}
		return sizes+1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer)
	{
		int s = super.writeFields(buffer);
		// Each present field gets a header with its id and a length patched after its body;
		// writeFieldGroup writes the count and group length last.
		byte count=0; int patchpos = writeLengthPlaceholder(buffer);
		if(this.response != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  -1420601579);
				response.toBytes(buffer);
			patchLength(buffer, st);
		}
		if(this.localTarget != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  939877134);
				localTarget.write(buffer);
			patchLength(buffer, st);
		}
		if(remoteTarget != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  1376864777);
				remoteTarget.write(buffer);
			patchLength(buffer, st);
		}
		writeFieldGroup(buffer, count, patchpos, s);
		return s+1;
	}
}
