/*
 * Invites a member into a group entry. applyTransition inserts an auth entry for the invitee into
 * the default role's store, confirms it at once when the invitee's owner is the root, and emits a
 * PairInvite batch plus a post-commit state message. dispatch takes the normal path for admins and
 * otherwise sends a config patch through ResponseForwarder. Conflicts and failures start new
 * transactions that take over the callback: a replacement invite built from the conflicting
 * relation, a fresh copy on rethrowFailure, or a ConfirmTransaction when the invitee is the root
 * itself.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Privilege;
import app.activity.Record;
import app.change.PairInvite;
import app.change.PairRelation;
import app.change.RelationConflict;
import app.codec2.ValueUtils;
import app.codec2.Serializer;
import app.entity.Element;
import app.entity.SessionContext;
import app.entity.SessionView;
import app.entity2.SecureElement;
import errors.ConnectionError;
import errors.ElementException;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.fault.PartialFailure;
import app.group.AuthKey;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.Role;
import app.lock.ArrayMessage;
import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;
import app.meta.impl.MetaManager;
import app.notify.NotificationListener;
import app.protocol.CryptoException;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.resources.Messages;
import app.serial.reader.BaseMessage;
import app.transaction.Footprint;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import protocol.messages.MessageVisitor;
import protocol.messages.StatusNoticeHandler;
import lombok.SneakyThrows;

public class InviteTransaction extends Transaction
{
	private ItemBatch response;
	private ArrayMessage state;
	private AuthKey authKey;
	/**
	 * Set by InviteRecipientsFilter when a ValueLeaf appears during locking.
	 */
	boolean aborted;
	/**
	 * Holds the member key, not the group key; the group key goes to the superclass constructor.
	 */
	ElementKey group;
	private String email;
	/**
	 * Key of an existing neighbour to be replaced; null for a plain invite. Not serialized.
	 */
	ElementKey toRemove;

	public InviteTransaction(SessionView rootId, ElementKey group, ElementKey member, String email)
	{
		// The group key is passed twice to the superclass, and this.group is then set from member.
		super(rootId, group, group);
		this.group = member;
		this.email = email;
	}

	private InviteTransaction(SessionView session, PairRelation result, String email)
	{
		// Example: for a relation whose result node is R, the group argument is R, the member is
		// the node on the other side of R, and toRemove is R's current neighbour.
		this(session, result.getResultNode(), result.getOtherNode(result.getResultNode()), email);
		this.toRemove = result.getNeighborOf(result.getResultNode());
	}

	public InviteTransaction()
	{
	}

	@Override
	protected final void rethrowFailure(FacadeBaseException e)
	{
		// Instead of rethrowing, a new invite built from the inherited session and key, plus the
		// same group, email and toRemove, takes over the callback and is activated.
		InviteTransaction invitation = new InviteTransaction(session, key, group, email);
		invitation.toRemove = toRemove;
		moveCallbackTo(invitation);
		invitation.activate();
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> filters)
	{
		super.addStages(filters);
		filters.add(new InviteRecipientsFilter(this));
	}

	@Override
	protected final boolean isRetryable()
	{
		return false;
	}


	@Override
	protected final Privilege [] toLevels(Element [] entries)
	{
		// The same single privilege is required whatever the locked entries are.
		return new Privilege [] { Privilege.INVITE_MEMBERS };
	}

	@Override
	public final String getName()
	{
		return Messages.translate("Transaction.175");
	}

	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lockSet) throws ConnectionError, FacadeBaseException
	{
		// When aborted was set during locking, a root invitee starts confirmation in place of this
		// invite; the transaction aborts either way.
		if (aborted)
		{
			assert toRemove != null;

			confirmIfTarget(toRemove, session.getRoom());
			throw new AbortException();
		}

		try
		{
			GroupElement entry = (GroupElement)lockSet.getEntries()[0];

			SecureElement invite = (SecureElement)entry.getMetaProvider().getMeta(new KeyPair(this.group));

			Role role = entry.getDefaultRole();

			BTreeHeader store = role.getStore();
			// An invitee owned by the root confirms itself on insertion, and its PairInvite then
			// carries a null requester.
			boolean selfOwner = invite.getOwner().equals(rootId);

			// splitIfFull returns the page used for insertion, under the same lock set.
			EntryPage page = store.splitIfFull(entry, lockSet);

			// insert
			this.authKey = page.insertEntry(lockSet, store, store.applyTransform(entry.fetchState()), invite, role);
			if (selfOwner)
				authKey.markConfirmed(store);

			// The six-argument PairInvite adds toRemove; the requester is rootId only while the
			// entry is unconfirmed.
			if (toRemove == null)
			{
				response = new ItemBatch(new PairInvite(authKey.isConfirmed() ? null : rootId, entry.getOwner(), invite.getOwner(), email, authKey.getMemberId()));
			} else
				response = new ItemBatch(new PairInvite(authKey.isConfirmed() ? null : rootId, entry.getOwner(), invite.getOwner(), email, authKey.getMemberId(), toRemove));

			// The state message records the role, the state after insertion and the page written
			// to.
			state = ArrayMessage.createFrom(role, entry.fetchState(), page);
		} catch (CryptoException e1)
		{
			throw new FacadeBaseException(e1);
		}
	}


	@Override
	protected final ArrayMessage getPostCommitHook()
	{
		return state;
	}

	@Override
	protected final ItemBatch getLockHook()
	{
		return response;
	}

	@Override
	@SneakyThrows(FacadeBaseException.class)
	public final void dispatch(MessageVisitor sender, Record record, StatusNoticeHandler handler) throws ConnectionError
	{
		app.transaction.Transaction tx = this.store;
		Element [] elements = tx.getElements();
		GroupElement entry = (GroupElement)elements[0];

		Role aRole;

		// Role fallback: the admin role first; if that fails, the root element; if that fails with
		// a ConnectionError, the default role.
		try
		{
			aRole = entry.requireAdminRole();
		} catch (ElementException e)
		{
			try
			{
				// attempt to load the root as admin for owner confirmation
				aRole = entry.loadRootElement();
			} catch (ConnectionError ex)
			{
				aRole = entry.getDefaultRole();
			}
		}
		// Admins dispatch normally; any other role sends a config patch with the footprint, auth
		// key, response and change set, signed with that role's signature, and replies reach
		// handler through ResponseForwarder.
		if (aRole.isGroupAdmin())
			super.dispatch(sender, record, handler);
		else
			sender.visitConfigPatch(new ResponseForwarder(this, handler), new Footprint(tx), authKey, response, this.changeSet, record, aRole.getSignature());
	}

	@Override
	public final synchronized void onError(Throwable t)
	{
		// A RelationConflict has three outcomes: already done reports an AbortException; a
		// neighbour of key that differs from toRemove starts a replacement invite and reports a
		// PartialFailure carrying it; a matching neighbour passes the conflict on unchanged.
		if (t instanceof RelationConflict)
		{
			RelationConflict conflict = (RelationConflict)t;

			if (conflict.isAlreadyDone())
				super.onError(new AbortException(t));
			else if (!ValueUtils.matches(conflict.getRelation().getNeighborOf(key), toRemove))
			{
				PairRelation association = conflict.getRelation();

				// then everything needs to be redone
				InviteTransaction replacement = new InviteTransaction(session, association, email);

				// The callback is moved before the replacement is activated.
				moveCallbackTo(replacement);
				replacement.activate();
				super.onError(new PartialFailure(t, replacement));

			} else
				super.onError(t);
		} else
			super.onError(t);
	}

	@Override
	public final void applyCommit(MetaManager provider, MetaTransactionResponse e, NotificationListener listener)
	{
		// The commit header must carry at least one relation; only the first is examined.
		assert response != null && response.hasItems() : response;

		PairRelation relation = e.header.getItems()[0];

		SessionContext session = this.session;

		// When the invitee is the root, a ConfirmTransaction takes over and the header items are
		// cleared, so the superclass commits with no relations.
		if (session != null && confirmIfTarget(relation.getNeighborOf(key), session.getRoom()))
			e.header.setItems((PairRelation [])null);

		super.applyCommit(provider, e, listener);
	}

	private boolean confirmIfTarget(ElementKey toRemove, GroupRoom room)
	{
		// Applies only when this.group, the invitee, equals rootId. Example: root R invites itself
		// with neighbour N; a ConfirmTransaction starts with dialogTarget set to key and
		// peerTarget set to N.
		if (rootId.equals(group))
		{
			// prepare to confirm this group
			ConfirmTransaction confirm = new ConfirmTransaction(room, key, toRemove);

			// make sure we get a callback and start this process
			moveCallbackTo(confirm);
			confirm.activate();

			// report this as handled
			return true;
		}
		return false;
	}

	@Override
	public final short getTypeId()
	{
		return (short)0xaf;
	}

	@Override
	public final int readFields(ByteBuffer buffer)
	{
		// Reads state, authKey, response and group by id; toRemove, email and aborted are not
		// restored, so a deserialized instance has toRemove null and aborted false.
		int sizes = super.readFields(buffer);
		byte counter = buffer.get();
		for(int ctr=0; ctr<counter; ++ctr)
		{
			int s = Serializer.readFlags(buffer); int __currentID_ = buffer.getInt();
			int start = buffer.position();
				switch(__currentID_)
				{
				case -1422235900: state = (ArrayMessage)BaseMessage.deserialize(buffer); break;
				case 3237038: authKey = AuthKey.read(buffer); break;
				case -1420601579: response = (ItemBatch)BaseMessage.deserialize(buffer); break;
				case -147152236: group = ElementKey.read(buffer); break;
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
		// Writes each non-null field as id, length placeholder and body, with the length patched
		// after. The count is filled in last. The ids must match those read in readFields.
		byte count=0; int patchpos = writeLengthPlaceholder(buffer);
		if(this.state != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, -1422235900);
			state.toBytes(buffer);
			patchLength(buffer, st);
		}
		if(this.response != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, -1420601579);
			response.toBytes(buffer);
			patchLength(buffer, st);
		}
		if(this.authKey != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, 3237038);
			authKey.write(buffer);
			patchLength(buffer, st);
		}
		if(this.group != null)
		{
			++count;
			int st = writeHeaderPlaceholder(buffer, -147152236);
			group.write(buffer);
			patchLength(buffer, st);
		}
		writeFieldGroup(buffer, count, patchpos, s);
		return s+1;
	}
}
