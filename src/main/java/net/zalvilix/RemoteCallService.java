/*
 * Turns calls into request records submitted on the inherited connection, each paired with the
 * listener that receives the reply. fetchReply, checkAccess and queryStatus block: each creates a
 * holder future, submits the request with it, then waits in signal for the value that the holder's
 * callback stores. The other methods are asynchronous and return at once, passing the caller's
 * listener straight to submit; handleJob, handleEvent and handleBatch implement RequestHandler.
 */
package net.zalvilix;

import app.access.ElementKey;
import app.access.LinkedRecord;
import app.access.MachineId;
import app.access.StringValue;
import app.billing.purchase.VoucherCode;
import app.change.NodeLink;
import app.codec2.CountryCode;
import app.lock.request.Signature2;
import app.relation.BusinessCodeRecord;
import app.relation.CountryContainerRecord;
import app.relation.KeyArrayRecord;
import app.relation.LabelRecord;
import app.relation.ReferralCodeRecord;
import app.relation.RelationHeader;
import app.relation.RelationUpdate;
import app.relation.SignatureRangeRecord;
import app.relation.TextPairRecord;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

public final class RemoteCallService
extends ConnectionDelegate
implements RequestHandler {	
	public RemoteCallService(final ChannelDispatcher dispatcher) {
		super(dispatcher);
	}

	public final LinkedRecord fetchReply(final StringValue id) {
		// The holder goes to submit first, so the reply callback has a target to fill before
		// signal waits on it.
		final ValueHolder h = new ValueHolder();
		connection.submit(new ReferralCodeRecord(id), h);
		return h.signal();
	}
	
	@Override
	public final void handleJob(
		final ItemsListener listener, final Signature2 signRange) {
		connection.submit(new RelationHeader(signRange), listener);
	}

	/**
	 * Unlike the RequestHandler methods, subscribe, sendName and sendPair are not interface
	 * overrides; their replies go to a SingleItemListener, a PairListener and a ResultListener.
	 */
	public final void subscribe(final SingleItemListener listener,
		final NodeLink id, final Signature2 version) {
		connection.submit(new RelationUpdate(id, version), listener);
	}
	
	public final void sendName(
		final PairListener listener, final String message) {
		connection.submit(new LabelRecord(message), listener);
	}

	public final void sendPair(final ResultListener listener,
		final String message, final String destination) {
		connection.submit(new TextPairRecord(message, destination), listener);
	}
	
	public final boolean checkAccess(final VoucherCode code) {
		final FlagHolder h = new FlagHolder();
		connection.submit(new BusinessCodeRecord(code), h);
		return h.signal();
	}
	
	public final CountryCode queryStatus() {
		final ItemHolder h = new ItemHolder();
		connection.submit(new CountryContainerRecord(), h);
		return h.signal();
	}
	
	@Override
	public final void handleEvent(
		EventListener listener, Signature2 signRange) {
		connection.submit(new SignatureRangeRecord(signRange), listener);
	}

	@Override
	public final void handleBatch(final BatchListener listener,
		final ElementKey[] idKeys,
		final MachineId id, final Signature2 version) {
		connection.submit(new KeyArrayRecord(idKeys, id, version), listener);
	}
}
