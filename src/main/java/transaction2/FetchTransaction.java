/*
 * Reconnects the group's user with the proxy stored under a given key pair and returns the
 * resulting node link as a one-item batch. The KeyDependencyStep added in addStages gives the
 * pair's element as the target and always picks the pair's owner. applyTransition then reads the
 * proxy from the lock set, calls reconnect on the group's access list and keeps the link in
 * result. getLockHook returns result, and the serialized form carries it. On completion the
 * listener is also asked to refresh.
 */
package transaction2;

import app.access.KeyPair;

import app.change.NodeLink;

import app.codec2.Serializer;

import app.lock.ItemBatch;
import app.lock.rule.TargetFinder;

import app.queue.MetaTransactionResponse;
import app.queue.Transaction;

import app.notify.NotificationListener;

import app.resources.Messages;

import app.serial.reader.BaseMessage;

import app.transaction.LockSet;

import clearance2.GroupRoom;

import security.clearance.ProxyRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import lombok.SneakyThrows;
import errors.ElementException;

/**
 * Looks up the proxy for the given key pair and links it to the group's user.
 */
public class FetchTransaction extends Transaction {
	ItemBatch result;
	/**
	 * Key pair of the proxy to fetch; the constructor asserts it is non-null, and the step reads
	 * it directly.
	 */
	KeyPair target;
	
	public FetchTransaction(GroupRoom g, KeyPair di) {
		super(g);
		
		this.target = di;
		assert di != null;
	}

	@Override
	protected final boolean shouldWrapFailure() {
		return true;
	}
	
	@Override
	public final void addStages(ArrayList<TargetFinder> stages) {
		super.addStages(stages);
		stages.add(new KeyDependencyStep(this));
	}
	
	@Override
	public final String getName() {
		return Messages.translate("Transaction.184");//$NON-NLS-1$
	}
	
	@Override
	@SneakyThrows(ElementException.class)
	protected final void applyTransition(LockSet lPack) {
		GroupRoom group = (GroupRoom) lPack.getEntries()[0];
		// The proxy is expected in the lock set's metadata under target, and the cast assumes a
		// ProxyRecord.
		ProxyRecord proxy = (ProxyRecord) lPack.getMeta(target);
		NodeLink details = group.getAccessList().reconnect(group.getUser(), proxy);
		this.result = new ItemBatch(details);
	}
	
	/**
	 * Returns the batch produced by this transaction.
	 */
	@Override
	protected final ItemBatch getLockHook() {
		return result;
	}
	
	@Override
	protected final synchronized void onCompleted(MetaTransactionResponse rDat, NotificationListener monitoringEntity) {
		super.onCompleted(rDat, monitoringEntity);
		// The refresh runs after the base completion handling, while this object's lock is held.
		monitoringEntity.onRefresh();
	}
	
    @Override public final short getTypeId() {return 184;}
    public FetchTransaction() {super();}
	@Override
	public final int readFields(ByteBuffer in) {
		int len = super.readFields(in);
		int numFields = in.get();
		for (int i = 0; i < numFields; i++) {
			int fieldSize = Serializer.readFieldSize(in);
			int fieldId = in.getInt();
			int fieldStart = in.position();
			switch(fieldId) {
    		case -1420601579: result = (ItemBatch) BaseMessage.deserialize(in); break;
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
		// result is written only when set, either by applyTransition or by readFields.
		if (result != null) {
			sub = writeHeaderPlaceholder(buf, -1420601579);
			result.toBytes(buf);
			patchLength(buf, sub);
			fields++;
		}
		writeFieldGroup(buf, (byte)fields, fieldsPos, len);
		return 1 + len;
	}
}
