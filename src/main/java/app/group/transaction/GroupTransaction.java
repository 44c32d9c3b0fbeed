/*
 * Turns a standalone element into a group. A GroupRecipientsFilter stage first collects the legacy
 * group's member keys into pendingTargets. applyTransition then runs as the root admin role: it
 * sets a fresh group secret, initialises roles from the group state and inserts an entry for each
 * pending member the state has a record for. Each inserted member yields a PairInvite in the lock
 * hook batch, and the admin's page goes into the post-commit state message. readFirst signs a
 * marker record with the entitlement captured in applyTransition or restored by readFields.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.access.KeyPair;
import app.activity.MarkerRecord;
import app.activity.Record;
import app.change.NodeLink;
import app.change.PairInvite;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.entity2.SecureElement;
import errors.ConnectionError;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;
import app.group.AuthKey;
import app.group.BTreeHeader;
import app.group.EntryPage;
import app.group.GroupElement;
import app.group.GroupState;
import app.group.Role;
import app.keyset.KeyRecord;
import app.lock.ArrayMessage;
import app.lock.ItemBatch;
import app.lock.request.SerializableSignature;
import app.lock.rule.TargetFinder;
import app.meta.api.MetaProvider;
import app.protocol.CryptoException;
import app.queue.Transaction;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import app.transaction.LockSet;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

public class GroupTransaction extends Transaction
{
	private ItemBatch	response;
	private ArrayMessage		state;
	private PrivateKey		entitlement;
	/**
	 * Filled by GroupRecipientsFilter during locking and pruned of missing members; not
	 * serialized.
	 */
	ArrayList<ElementKey> pendingTargets = new ArrayList<>();
	/**
	 * Legacy group key taken from the session; it is the first lock target and the only dependency
	 * key.
	 */
	ElementKey				groupTarget;

	public GroupTransaction()
	{
		// deserialization constructor
	}

	public GroupTransaction(GroupElement session)
	{
		super(session);

		this.groupTarget = session.getLegacyEntityId();

		// Precondition: the session is not yet in a group; applyTransition aborts silently if that
		// has changed by the time it runs.
		assert !session.isInGroup();
		assert groupTarget != null;
	}

	@Override
	public final boolean isRetryable()
	{
		return false;
	}

	@Override
	public final ElementKey [] getDependencyKeys()
	{
		return new ElementKey [] { groupTarget };
	}

	@Override
	public final void addStages(ArrayList<TargetFinder> filters)
	{
		super.addStages(filters);
		// queue up the members of the target group
		filters.add(new GroupRecipientsFilter(this));
	}


	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lockSet) throws ConnectionError, FacadeBaseException
	{
		Element [] elements = lockSet.getEntries();
		GroupElement group = (GroupElement)elements[0];

		// Already in a group once the locks are held: abort without reporting an error.
		if (group.isInGroup())
			throw new SilentAbortException();

		Role role = group.loadRootElement();

		assert role.isGroupAdmin();

		// The group state for (owner, groupTarget) supplies the member records and peer roles used
		// in the loop.
		GroupState state = (GroupState)group.getMetaProvider().getMeta(new KeyPair(group.getOwner(), groupTarget));

		this.entitlement = role.getKeyInfo();

		// An inner key must exist before it is replaced; createCacheRequest is expected to create
		// it, as the assert checks.
		if (group.getStorageStrict().getInnerKey() == null)
		{
			group.createCacheRequest(role);
			assert group.getStorageStrict().getInnerKey() != null;
		}

		// set the group secret
		group.getStorageStrict().setInnerKey(SymmetricKey.createDefault());

		// initRoles runs after the new secret is in place and before any member is inserted.
		group.initRoles(state, lockSet);

		MetaProvider provider = group.getMetaProvider();

		try
		{
		ArrayList<NodeLink> infos = new ArrayList<>();
		EntryPage aPage = null;

		// Targets with no record in the group state are skipped and produce no entry and no
		// invite. Example: three pending keys with records for two give two PairInvite items.
		for (ElementKey target : pendingTargets)
		{
			SecureElement account = (SecureElement)provider.getMeta(new KeyPair(target));
			KeyRecord record = state.findGroup(target);

			if (record != null)
			{
				Role member = state.getPeer(record.getKeyId());
				BTreeHeader memberStore = member.getStore();

				// ensure insertion target is prepared
				EntryPage pageToUse = memberStore.splitIfFull(group, lockSet);

				// With several admin members, aPage ends as the last admin's page; with none it
				// stays null and createFrom receives null.
				if (member.isGroupAdmin())
					aPage = pageToUse;

				AuthKey memberState = pageToUse.insertEntry(lockSet, memberStore,
						memberStore.applyTransform(group.fetchState()),
						account, member);

				// Owners are confirmed at once; other members are inserted unconfirmed.
				if (record.isOwner())
					memberState.markConfirmed(memberStore);

				// add the response to the static batch
				infos.add(new PairInvite(null, group.getOwner(),
						account.getOwner(), null, memberState.getMemberId()));
			}
		}

		// Built even from an empty list, so after a successful transition the lock hook returns a
		// batch, not null.
		this.response = new ItemBatch(infos);
		this.state = ArrayMessage.createFrom(role, group.fetchState(),
				aPage);
						
		} catch (CryptoException e)
		{
			// A CryptoException from the member loop or the state message is wrapped, so callers
			// see a FacadeBaseException.
			throw new FacadeBaseException(e);
		}
	}

	@Override
	public final Record readFirst(Element [] elements) throws ConnectionError 
	{
		GroupElement entry = (GroupElement)elements[0];

		// requireAdminRole ties the marker signature to the admin role; entitlement is null until
		// applyTransition or readFields sets it.
		Role role = entry.requireAdminRole();

		return new MarkerRecord(new SerializableSignature(role,
				entry.getOwner(), this.entitlement));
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
	public final short getTypeId()
	{
		return (short)0xaa;
	}

	@Override
	public final int readFields(ByteBuffer buffer)
	{
		// Reads entitlement, state and response by id; unknown ids go to addExtraField.
		int sizes = super.readFields(buffer);
		byte counter = buffer.get();
		for(int ctr=0; ctr<counter; ++ctr)
		{
			int s = Serializer.readFlags(buffer); int __currentID_ = buffer.getInt();
			int start = buffer.position();
			switch(__currentID_)
			{
				case -969134960:
					entitlement = PrivateKey.decode(buffer);
				break;
				case -1422235900:
					state = (ArrayMessage)BaseMessage.deserialize(buffer);
				break;
				case -1420601579:
					response = (ItemBatch)BaseMessage.deserialize(buffer); 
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
		// Serialized fields are entitlement, state and response; pendingTargets and groupTarget
		// are not written.
		byte count=0; int patchpos = writeLengthPlaceholder(buffer);
		if(this.entitlement != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  -969134960);
				entitlement.writeTo(buffer);
			patchLength(buffer, st);
		}
		if(this.state != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  -1422235900);
				state.toBytes(buffer);
			patchLength(buffer, st);
		}
		if(this.response != null) 
		{
			++count;
			int st = writeHeaderPlaceholder(buffer,  -1420601579);
				response.toBytes(buffer);
			patchLength(buffer, st);
		}
		writeFieldGroup(buffer, count, patchpos, s);
		return s+1;
	}
}
