package protocol.messages;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.Link;
import app.action.Action;
import app.activity.Record;
import app.group.AuthKey;
import app.lock.BaseMessage;
import app.lock.EntryList;
import app.lock.ItemBatch;
import app.lock.request.Signature2;
import app.locks.LockEntry;
import app.metadata.PasswordVerifier;
import app.policy.SavedRequest;
import app.queue.StateMessage;
import app.transaction.Footprint;
import app.wire.entries.ApprovedBundle;
import app.wire.entries.CommentBundle;
import app.wire.entries.CompositeRecord;
import app.wire.entries.ContentDeletionBlock;
import app.wire.entries.HashedSignatureBlock;
import app.wire.entries.KeyBundle;
import app.wire.entries.KeyIntElement;
import app.wire.entries.KeyPairElement;
import app.wire.entries.KeyPairIntElement;
import app.wire.entries.KeyPasswordElement;
import app.wire.entries.KeyPasswordIntElement;
import app.wire.entries.SearchBundle;
import app.wire.entries.SignatureEnvelope;
import app.wire.entries.SignatureEnvelopeExtended;
import app.wire.entries.SingleKeyElement;
import app.wire.entries.SynchronizableSignatureBlock;
import filefilter.FilterHeader;
import filefilter.NamedFilterRecord;
import hashing.Hash160;
import net.jalriro.address.ProxyEndpointSource;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;
import net.talletra.ConnectionDispatcher;
import tree.ChildLink;

/**
 * Sends the meta-server requests: each visitor call becomes the request record that carries it,
 * submitted on the connection with the handler that gets the reply.
 */
public final class MessageSender extends ConnectionDelegate implements MessageVisitor {

	/** A sender on a new connection to the servers that source names. */
	public MessageSender(ProxyEndpointSource source) {
		super(new ConnectionDispatcher(source, source.getName()));
	}

	/** A sender on an existing connection. */
	public MessageSender(ChannelDispatcher connection) {
		super(connection);
	}

	@Override
	public void visitStatusNotice(StatusNoticeHandler handler, Footprint footprint, StateMessage state, Record accessProof,
			Signature2 signature) {
		connection.submit(new SignatureEnvelopeExtended(footprint, state, accessProof, signature), handler);
	}

	@Override
	public void submitRequests(ItemListHandler handler, ElementKey owner, SavedRequest[] requests, Signature2 signature) {
		connection.submit(new ContentDeletionBlock(owner, requests, signature), handler);
	}

	@Override
	public void submitComment(SessionTokenHandler handler, Hash160 hash, ElementKey element, LockEntry lock, Record accessProof,
			Signature2 signature) {
		connection.submit(new HashedSignatureBlock(hash, element, lock, accessProof, signature), handler);
	}

	@Override
	public void visitBatchUpdate(BatchUpdateHandler handler, LockEntry[] locks, ItemBatch changes, Record accessProof,
			Signature2 signature) {
		connection.submit(new SynchronizableSignatureBlock(locks, changes, accessProof, signature), handler);
	}

	@Override
	public void visitConfigPatch(ConfigPatchHandler handler, Footprint footprint, AuthKey member, ItemBatch changes,
			EntryList actions, Record accessProof, Signature2 signature) {
		connection.submit(new ApprovedBundle(footprint, member, changes, actions, accessProof, signature), handler);
	}

	@Override
	public void visitTimeSync(TimeSyncHandler handler, ElementKey owner) {
		connection.submit(new SingleKeyElement(owner), handler);
	}

	@Override
	public void visitErrorReport(ErrorReportHandler handler, ElementKey owner, int stamp) {
		connection.submit(new KeyIntElement(owner, stamp), handler);
	}

	@Override
	public void visitPairBinding(PairBindingHandler handler, ElementKey owner, ElementKey element) {
		connection.submit(new KeyPairElement(owner, element), handler);
	}

	@Override
	public void visitPairBinding(RegistrationHandler handler, KeyPair element, PasswordVerifier password) {
		connection.submit(new KeyPasswordElement(element, password), handler);
	}

	@Override
	public void visitAcknowledgement(AcknowledgementHandler handler, ElementKey owner, ElementKey element, long version) {
		connection.submit(new KeyPairIntElement(owner, element, (int) version), handler);
	}

	@Override
	public void visitAcknowledgement(HeartbeatHandler handler, KeyPair element, PasswordVerifier password, long version) {
		connection.submit(new KeyPasswordIntElement(element, password, (int) version), handler);
	}

	@Override
	public void visitResultPayload(ResultPayloadHandler handler, KeyPair link) {
		connection.submit(new KeyBundle(link), handler);
	}

	@Override
	public void visitStreamRequest(StreamRequestHandler handler, ElementKey folder, LockEntry lock, ChildLink[] links, int[] codes,
			Action action, Record accessProof, Signature2 linkSignature, Signature2 signature) {
		connection.submit(new CompositeRecord(folder, lock, links, codes, action, accessProof, linkSignature, signature), handler);
	}

	@Override
	public void visitDataRecord(DataRecordHandler handler, ElementKey element, LockEntry lock, NamedFilterRecord comment,
			Action action, Record accessProof, Signature2 signature) {
		connection.submit(new CommentBundle(element, lock, comment, action, accessProof, signature), handler);
	}

	@Override
	public void visitListQuery(ListQueryHandler handler, Footprint footprint, FilterHeader flag, Link[] links, BaseMessage hook,
			Signature2 signature) {
		connection.submit(new SignatureEnvelope(footprint, flag, links, hook, signature), handler);
	}

	@Override
	public void visitQueryReply(QueryReplyHandler handler, ElementKey user, ElementKey destination, LockEntry lock,
			ElementKey source, Signature2 signature) {
		connection.submit(new SearchBundle(user, destination, lock, source, signature), handler);
	}
}
