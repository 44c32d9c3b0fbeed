/*
 * Lock-stage source that ConfirmTransaction adds for its dialog and peer keys. Errors on the
 * dialog key go to the OnceSource handling. Errors on any other key are treated as peer errors,
 * and a permanent one first sends a DECLINES link for the dialog key to the super room's entry
 * list and is then rethrown. lockState returns NONE for every element, so these keys are never
 * locked.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.change.NodeLink;
import app.change.PairStatus;
import errors.ElementException;
import app.lock.rule.LockState;
import app.entity.Element;
import app.policy.OnceSource;

final class DeclineHandler extends OnceSource
{
	final ConfirmTransaction	transaction;

	DeclineHandler(ConfirmTransaction transaction, ElementKey toRemove, ElementKey group)
	{
		super(toRemove, group);
		this.transaction = transaction;
	}

	@Override
	public final void handleError(ElementException elementException) throws ElementException
	{
		// The comparison with dialogTarget picks the branch; the assert states that the only other
		// key expected is peerTarget.
		if (elementException.getCacheKey().equals(this.transaction.dialogTarget))
			super.handleError(elementException);
		else
		{
			assert elementException.getCacheKey().equals(this.transaction.peerTarget);

			// Only permanent peer errors send the decline; transient ones are rethrown unchanged.
			if (elementException.isPermanent()) // also send a reject message
			{
				NodeLink decline = new NodeLink(
												this.transaction.getRootId(), null,
												this.transaction.dialogTarget,
												null,
												PairStatus.DECLINES);

				this.transaction.getSession().getPairManager().sendUpdate(
											decline,
											this.transaction.getSession().getRoom()
												.getSuperRoom().openEntryList());
			}
			throw elementException;
		}
	}

	@Override
	public final LockState lockState(Element target)
	{
		// we don't actually want to lock these
		return LockState.NONE;
	}
}
