/*
 * Removes one admin key from a company element and rotates the element's power key. The new power
 * key comes from the admin key that belongs to the actor. The remaining admin ids are packed into
 * an ArrayMessage, which is returned as the post-commit hook. After completion the element is
 * fetched again, and ResultCallback shares the company's clearance with its members once the
 * element arrives.
 */
package game.action;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import clearance2.GroupRoom;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.fault.FacadeBaseException;
import app.fault.SilentAbortException;
import app.lock.ArrayMessage;
import app.notify.NotificationListener;
import app.protocol.CryptoException;
import app.queue.MetaTransactionResponse;
import app.queue.Transaction;
import app.serial.reader.BaseMessage;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import app.transaction.LockSet;

import java.nio.ByteBuffer;

/**
 * Only message is serialized; item and actor are not.
 */
public class RemoveAdminTransaction extends Transaction {
	private ElementKey item;
	private GroupRoom actor;
	private ArrayMessage message;

	@Override
	protected final void applyTransition(LockSet set) throws FacadeBaseException {
		CompanyElement part = ((CompanyElement) set.getEntries()[0]);
		// actor is cast to Element, so it must also be an Element.
		part.assignFrom((Element) actor);
		// A missing admin aborts through SilentAbortException, before the power key is touched.
		if (!part.removeAdmin(item)) {
			throw new SilentAbortException();
		}
		try {
			// The decoding and crypto exceptions from findAdminKey and startPowerKey are wrapped
			// as FacadeBaseException, the only checked type this method declares.
			part.startPowerKey(part.findAdminKey(actor));
		} catch (MessageException | SerializationException | CryptoException e) {
			throw new FacadeBaseException(e);
		}
		// The message is built after the removal, so its admin ids exclude the removed one.
		message = new ArrayMessage(part.getOwner(), part.getAdminIds());
	}

	@Override
	public final void onCompleted(MetaTransactionResponse transactionId, NotificationListener listener) {
		super.onCompleted(transactionId, listener);
		ElementKey key = this.key;
		assert key.isType35();
		// The fetch is keyed by the transaction's own key, which the assert requires to pass
		// isType35.
		session.getStoreBase().fetch(null, new KeyPair(key), new ResultCallback(this));
	}

	@Override
	protected final ArrayMessage getPostCommitHook() {
		return message;
	}

	@Override
	public final short getTypeId() {
		return 278;
	}

	@Override
	public final int readFields(ByteBuffer buffer) {
		int version = super.readFields(buffer);
		byte fieldCount = buffer.get();
		for (int i = 0; i < fieldCount; i++) {
			int size = Serializer.readFieldSize(buffer);
			int fieldId = buffer.getInt();
			int position = buffer.position();
			switch (fieldId) {
				case -1042131143:
					message = (ArrayMessage) BaseMessage.deserialize(buffer);
					break;
				default:
					readUnknownField(buffer, size, fieldId, version);
					break;
			}
			finishField(buffer, position, size, fieldId);
		}
		return version + 1;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int version = super.writeFields(buffer);
		int fieldCount = 0;
		int blockStart = writeLengthPlaceholder(buffer);
		if (message != null) {
			fieldCount = 1;
			int start = beginField(buffer, -1042131143);
			message.toBytes(buffer);
			endField(buffer, start);
		}
		writeFieldGroup(buffer, (byte) fieldCount, blockStart, version);
		return version + 1;
	}

}
