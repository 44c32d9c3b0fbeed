package game.action;

import errors.ElementException;
import app.entity.Element;
import app.entity2.CompanyElement;
import events2.ElementListener;

/**
 * Errors and updates are ignored; only an arrival shares the company's clearance with its members again.
 */
final class ResultCallback implements ElementListener {

	final RemoveAdminTransaction owner;

	ResultCallback(RemoveAdminTransaction trans) {
		owner = trans;
	}

	@Override
	public final void errorOccurred(ElementException error) {

	}

	@Override
	public final void elementUpdated(Element el) {
	}

	@Override
	public final void elementArrived(Element el) {
		// The arrived element must be a CompanyElement.
		ClearanceMembersTransaction.shareWithMembers((CompanyElement) el);
	}

}
