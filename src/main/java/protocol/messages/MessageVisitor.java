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
import filefilter.FilterHeader;
import filefilter.NamedFilterRecord;
import hashing.Hash160;
import tree.ChildLink;

/**
 * The requests sent to the meta server. Each call sends one request; its reply or error goes to
 * the handler. The arguments are those of the request record that carries them (app.wire.entries).
 */
public interface MessageVisitor {

	/** A transaction's footprint and hooks (SignatureEnvelopeExtended). */
	void visitStatusNotice(StatusNoticeHandler handler, Footprint footprint, StateMessage state, Record accessProof,
			Signature2 signature);

	/** Saved requests of an owner (ContentDeletionBlock). */
	void submitRequests(ItemListHandler handler, ElementKey owner, SavedRequest[] requests, Signature2 signature);

	/** A comment on an element (HashedSignatureBlock). */
	void submitComment(SessionTokenHandler handler, Hash160 hash, ElementKey element, LockEntry lock, Record accessProof,
			Signature2 signature);

	/** Locks with their friend changes (SynchronizableSignatureBlock). */
	void visitBatchUpdate(BatchUpdateHandler handler, LockEntry[] locks, ItemBatch changes, Record accessProof,
			Signature2 signature);

	/** A member's entry with its changes (ApprovedBundle). */
	void visitConfigPatch(ConfigPatchHandler handler, Footprint footprint, AuthKey member, ItemBatch changes,
			EntryList actions, Record accessProof, Signature2 signature);

	/** The server time for an owner (SingleKeyElement). */
	void visitTimeSync(TimeSyncHandler handler, ElementKey owner);

	/** The stamps of an owner above a stamp (KeyIntElement). */
	void visitErrorReport(ErrorReportHandler handler, ElementKey owner, int stamp);

	/** An element of an owner (KeyPairElement). */
	void visitPairBinding(PairBindingHandler handler, ElementKey owner, ElementKey element);

	/** A password-protected element (KeyPasswordElement). */
	void visitPairBinding(RegistrationHandler handler, KeyPair element, PasswordVerifier password);

	/** An element of an owner if newer than a version (KeyPairIntElement). */
	void visitAcknowledgement(AcknowledgementHandler handler, ElementKey owner, ElementKey element, long version);

	/** A password-protected element if newer than a version (KeyPasswordIntElement). */
	void visitAcknowledgement(HeartbeatHandler handler, KeyPair element, PasswordVerifier password, long version);

	/** The stamp of a link (KeyBundle). */
	void visitResultPayload(ResultPayloadHandler handler, KeyPair link);

	/** Links added to a folder (CompositeRecord). */
	void visitStreamRequest(StreamRequestHandler handler, ElementKey folder, LockEntry lock, ChildLink[] links, int[] codes,
			Action action, Record accessProof, Signature2 linkSignature, Signature2 signature);

	/** A comment element (CommentBundle). */
	void visitDataRecord(DataRecordHandler handler, ElementKey element, LockEntry lock, NamedFilterRecord comment,
			Action action, Record accessProof, Signature2 signature);

	/** Links granted under a flag (SignatureEnvelope). */
	void visitListQuery(ListQueryHandler handler, Footprint footprint, FilterHeader flag, Link[] links, BaseMessage hook,
			Signature2 signature);

	/** A move asked of the owner (SearchBundle). */
	void visitQueryReply(QueryReplyHandler handler, ElementKey user, ElementKey destination, LockEntry lock,
			ElementKey source, Signature2 signature);
}
