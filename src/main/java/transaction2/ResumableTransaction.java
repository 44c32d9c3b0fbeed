/*
 * Adds a target to a group room's members and links it to the group through a proxy, using a
 * TargetResolver stage to decide which proxy, anchor and resource apply. The resolver is built
 * from target and correctParent in the shared constructor and added as a stage, and its
 * replacements become the dependency keys. After the stages have run, applyTransition reads its
 * sawTarget, matchedItem, anchor, resource and alternate fields. rethrowFailure retries with a
 * fresh copy of the same inputs. onError can restart the request against the first locked node,
 * passing the conflicting key as correctParent.
 */
package transaction2;

import app.access.ElementKey;
import app.access.KeyPair;

import app.codec2.ValueUtils;
import app.codec2.Serializer;

import app.change.PairInvite;
import app.change.RelationConflict;

import app.entity.SessionContext;
import app.entity.SessionView;

import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;

import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;

import app.locks.LockEntry;

import app.notify.NotificationListener;

import app.policy.TargetResolver;

import app.queue.MetaTransactionResponse;
import app.queue.Transaction;

import app.serial.reader.BaseMessage;

import app.transaction.LockSet;

import clearance2.GroupRoom;

import security.clearance.ProxyRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Adds the target to the group profile and, unless the resolver already saw it,
 * links it through a new or an existing proxy.  When the target is the group's
 * current record, the owner ID is cleared.
 */
public class ResumableTransaction extends Transaction {
	private ElementKey	target;
	private ElementKey	owner;
	private ElementKey	correctParent;
	/**
	 * Relation label passed to addEntryAndWrap for both new and existing proxies.
	 */
	private String		verb;
	/**
	 * Passed as the last argument to addEntryAndWrap only when a new proxy is created; for an
	 * existing proxy false is passed.
	 */
	private boolean		accessibility;
	private ItemBatch	result;
	/**
	 * Resolver stage shared by addStages, getDependencyKeys, isSettled and applyTransition, built
	 * only in the private constructor.
	 */
	private TargetResolver followRelationKeys2;
	
	public ResumableTransaction(GroupRoom group, ElementKey target, String rel) {
		// The public form takes the group's session, user and owner, always sets access to true
		// and passes no correct parent.
		this(group.getSession(), group.getUser(), group.getOwner(), target, rel, true, null);
	}

	/** Shared by the public constructor and the replay paths. */
	private ResumableTransaction(SessionView nc, ElementKey root, ElementKey node, ElementKey target, String relation, boolean access, ElementKey correct)
	{
		super(nc, root, node);
		assert node != null;
		
		this.target = target;
		this.owner = node;
		this.correctParent = correct;
		this.verb = relation;
		this.accessibility = access;
		
		this.followRelationKeys2 = new TargetResolver(target, correct);
		// The target must differ from the root key.
		assert false == target.equals(root);
	}
	
	@Override
	protected final void rethrowFailure(FacadeBaseException e) {
		// The new instance gets a fresh resolver from the same inputs; the callback is moved to it
		// before it is activated, and the failure itself is not rethrown.
		ResumableTransaction deferred = new ResumableTransaction(session, key, owner, target, verb, accessibility, correctParent);
		moveCallbackTo(deferred);
		deferred.activate();
	}
	
	/**
	 * Adds the target resolver to the normal stages.
	 */
	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(followRelationKeys2);
	}
	
	@Override
	public final ElementKey[] getDependencyKeys() {
		// Returns the resolver's replacements array itself, not a copy.
		return followRelationKeys2.replacements;
	}
	
	@SuppressWarnings("unused")
	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lPack) throws SilentAbortException {
		GroupRoom group = (GroupRoom) lPack.getEntries()[0];
		
		// When the target is already in the access list, the only allowed action is clearing the
		// owner id, and any other target aborts silently.
		if (group.getAccessList().containsKey(target))
		{
			/* Only the group's current record may be cleared here. */
			if (!target.equals(group.getOwnerId()))
				throw new SilentAbortException();
			
			group.clearOwnerId();
		}
		else {
			group.addMember(target);
			
			// When the resolver saw the target no link is made, and result is left unchanged.
			if (!followRelationKeys2.sawTarget) {
				/* Without a matching proxy a new one is created and linked;
				 * otherwise the existing proxy is linked.
				 */
				PairInvite result;
				if (followRelationKeys2.matchedItem == null) {

					// The new proxy belongs to the group's user, uses the group's default role and
					// takes anchor and resource from the resolver; it is added to the lock set
					// before addEntryAndWrap is called.
					ProxyRecord newMember = new ProxyRecord(group.getUser(),
							followRelationKeys2.anchor,
							group.getDefaultRole(),
							followRelationKeys2.resource,
							(SessionContext) group.getSession());

					lPack.addElement(newMember);

					result = group.getAccessList().addEntryAndWrap(newMember,
							verb,
							followRelationKeys2.alternate,
							false,
							accessibility);

				} else { /* Found the user's ID in the group proxies. */

					// The existing proxy is read from the lock set under the user paired with the
					// matched key; alternate replaces the matched key as the third argument when
					// it is set.
					ProxyRecord proxyFound = (ProxyRecord) lPack.getMeta(
							new KeyPair(group.getUser(), followRelationKeys2.matchedItem));

					result = group.getAccessList().addEntryAndWrap(proxyFound,
							verb,
							followRelationKeys2.alternate == null ?
									followRelationKeys2.matchedItem : followRelationKeys2.alternate,
							true,
							false);
				}
				this.result = new ItemBatch(result);
			}
			
			// Even after a new member is added, the owner id is still cleared when it names the
			// target.
			if (target.equals(group.getOwnerId())) {
				group.clearOwnerId();
			}
		}
	}
	
	/**
	 * Whether the resolver saw the target.
	 */
	public final boolean isSettled() {
		return followRelationKeys2.sawTarget;
	}

	/** Returns the batch produced by this transaction. */
	@Override
	protected final ItemBatch getLockHook() {
		return result;
	}
	
	@Override
	protected final synchronized void onCompleted(MetaTransactionResponse rDat, NotificationListener monitoringEntity) {
		super.onCompleted(rDat, monitoringEntity);
		monitoringEntity.onRefresh();
	}
	
	@Override
	protected final synchronized void onError(Throwable ce) {
		if (ce instanceof RelationConflict) {
			RelationConflict rc = (RelationConflict) ce;
			// A conflict that is already done is reported as an abort instead of being replayed.
			if (rc.isAlreadyDone()) {
				super.onError(new AbortException(ce));
				return;
			}
			// The replay happens only when the other end of the relation differs from
			// correctParent, so a replay that meets the same conflicting key again is not replayed
			// a second time.
			ElementKey resumableType = rc.getRelation().getOtherNode(key);
			if (!ValueUtils.equal(resumableType, correctParent)) {
				LockEntry[] nodes = store.getTargets();
				assert key.equals(rootId) && nodes[0].key.matchesType((byte) 1);
				
				/* Replay the request against the first locked node,
				 * remembering the conflicting key. */
				PairInvite links = (PairInvite) result.getSingleItem();
				ResumableTransaction r2 = new ResumableTransaction(
						session, rootId, nodes[0].key, links.getTarget(),
						links.getLabel(), links.hasNoOrigin(), resumableType);
				moveCallbackTo(r2);
				r2.activate();
				
				super.onError(new AbortException(ce));
				return;
			}
		}
		super.onError(ce);
	}

    @Override public final short getTypeId() {return 182;}
    public ResumableTransaction() {super();}
	@Override
	public final int readFields(ByteBuffer in) {
		int len = super.readFields(in);
		int numFields = in.get();
		for (int i = 0; i < numFields; i++) {
			int fieldSize = Serializer.readFieldSize(in);
			int fieldId = in.getInt();
			int fieldStart = in.position();
			switch(fieldId) {
    		// These ids must match the ones written in writeFields.
    		case -1420601579: result = (ItemBatch) BaseMessage.deserialize(in); break;
    		case -1379432907: correctParent = ElementKey.read(in); break;
    		case -1266283874: target = ElementKey.read(in); break;
			default: addExtraField(in, fieldSize, fieldId, len);
			}
			readExtraField(in, fieldStart, fieldSize, fieldId);
		}
		return 1 + len;
	}	
	@Override
	public final int writeFields(ByteBuffer buf) {
		int len = super.writeFields(buf);
		int fields = 0;
		int fieldsPos = writeLengthPlaceholder(buf);
		int sub;
		// Fields are written in the order result, target, correctParent, while readFields
		// dispatches on id and so accepts them in any order.
		if (result != null) {
			sub = writeHeaderPlaceholder(buf, -1420601579);
			result.toBytes(buf);
			patchLength(buf, sub);
			fields++;
		}
		if (target != null) {
			sub = writeHeaderPlaceholder(buf, -1266283874);
			target.write(buf);
			patchLength(buf, sub);
			fields++;
		}
		if (correctParent != null) {
			sub = writeHeaderPlaceholder(buf, -1379432907);
			correctParent.write(buf);
			patchLength(buf, sub);
			fields++;
		}
		writeFieldGroup(buf, (byte)fields, fieldsPos, len);
		return 1 + len;
	}
}
