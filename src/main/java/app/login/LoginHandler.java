/*
 * Logs a user into an account and returns the resulting GroupRoom. A workspace found in the
 * CompanyCache under the account name is reused while still valid; otherwise one is built through
 * the RemoteCallService and cached. Its two keys then go to the MetaManager, and the call blocks
 * until the room arrives, after which a ConnectionMessage is queued. Failures become
 * FeedbackException or LoginRetryException with localized messages. The cachedSession field,
 * rewritten by each login, is what getSession returns.
 */
package app.login;

import app.access.ElementKey;
import app.access.LoginName;
import app.access.MachineId;
import app.access.KeyPair;
import app.domain.FeedbackException;
import app.message.ConnectionMessage;
import app.meta.impl.MetaManager;
import app.profile.SyncWorkspace;
import app.reports.ReportBatcher;
import app.resources.Messages;
import app.runtime.RuntimeContext;
import clearance2.GroupRoom;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementReceptionFailedException;
import errors.PartialKeyError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messaging.delivery.BlockingResult;
import net.zalvilix.PairHolder;
import net.zalvilix.RemoteCallService;
import protocol.InvalidFileNameException;
import registry.CompanyCache;
import rpc.errors.ChainedIOException;
import rpc.errors.DeadlineException;

public class LoginHandler {

    private final MetaManager dispatcher;
    private final CompanyCache store;
    private final RemoteCallService loader;
    /**
     * Set by each login call and kept even if that call later throws.
     */
    private SyncWorkspace cachedSession;
    private static final Logger logger = LoggerFactory.getLogger(LoginHandler.class);
    
    public LoginHandler(MetaManager dis, RemoteCallService loader, CompanyCache store) {
        this.loader = loader;
        this.store = store;
        this.dispatcher = dis;
    }

    public final GroupRoom login(LoginTask task) throws FeedbackException, InterruptedException {
        LoginName account = task.getAccount();

        CompanyCache store = this.store;
        ElementKey key = store.findCompany(account.getName());
        SyncWorkspace workspace = store.companies.get(account.getName());
        // A stored workspace is reused only if its key still matches and it is complete.
        this.cachedSession = workspace != null && key != null && key.equals(workspace.getPrimaryKey()) && null != workspace.getSecondaryKey() ? workspace : null;

        GroupRoom room;
        try {
            if (this.cachedSession == null) {
                this.cachedSession = this.createSession(account);

                assert this.cachedSession != null;

                // Cached before dispatch, so it stays cached if the request fails, unless the
                // deleted-element path evicts it.
                this.store.add(this.cachedSession);
            }

            room = this.dispatchAndWait(this.cachedSession, task);
            
            // Reporting is best effort: a NullPointerException while building or submitting the
            // message is only logged, and the room is still returned.
            try {
                MachineId platform = RuntimeContext.currentApp().getClientId();
                ConnectionMessage message = new ConnectionMessage("", this.cachedSession.getPrimaryKey(), platform);
                ReportBatcher.submit(message);
            } catch (NullPointerException e) {
                logger.warn("@dana: " + e, e);
            }

        } catch (ElementReceptionFailedException e) {
            throw new FeedbackException(Messages.translate("Error.Logor.2"), e);
        } catch (ConnectionError e) {
            throw new LoginRetryException(Messages.translate("Error.Logor.3"), false);
        } catch (ElementDeletedException e) {
            // The workspace is evicted by its primary key so the next login builds a fresh one.
            if (this.cachedSession != null) {
                this.store.removeCompany(this.cachedSession.getPrimaryKey());
            }

            throw new LoginRetryException(Messages.translate("Error.Logor.4"), true);
        } catch (ElementException e) {
            // Type id 1842 changes only the final flag; the message is the same in both branches.
            if (e.getTypeId() == 1842) {
                throw new FeedbackException(Messages.translate("Error.Logor.6"), e, false);
            } else {
                throw new FeedbackException(Messages.translate("Error.Logor.6"), e, true);
            }
        }

        return room;
    }

    /**
     * Sends the account name through the loader into a PairHolder. A null result becomes a
     * retryable error; otherwise the result and the holder's signal key form the new
     * SyncWorkspace.
     */
    private SyncWorkspace createSession(LoginName account) throws FeedbackException {
        try {
            try {
                PairHolder holder = new PairHolder();
                this.loader.sendName(holder, account.getName());
                ElementKey signal = holder.signal();
                if (holder.resultOrThrow() == null) {
                    throw new LoginRetryException(Messages.translate("Error.Logor.1"), true);
                } else {
                    return new SyncWorkspace(account, holder.resultOrThrow(), signal);
                }
            } catch (DeadlineException expired) {
                // Marked expired before it is rethrown, so whoever catches it sees the flag.
                expired.markExpired();
                throw expired;
            }
        } catch (InvalidFileNameException e) {
            throw new LoginRetryException(Messages.translate("Error.Logor.5"), true);
        } catch (ChainedIOException e) {
            throw new FeedbackException(Messages.translate("Error.Logor.0"), e);
        }
    }

    /**
     * Submits a KeyPair built from both workspace keys and blocks on the BlockingResult. The
     * result must be a GroupRoom. A PartialKeyError becomes an AccountLoginException for the
     * account.
     */
    private GroupRoom dispatchAndWait(SyncWorkspace context, LoginTask task) throws LoginRetryException, ElementException, InterruptedException {
        try {
            ResponseHandler listener = new ResponseHandler(context.getPrimaryKey(), task);
            BlockingResult result = new BlockingResult(true);
            // The callback takes the handler as its Delivery and the BlockingResult as its
            // listener; awaitResult then waits on that same object.
            this.dispatcher.processRequest(new KeyPair(context.getPrimaryKey(), context.getSecondaryKey()), new LoginCallback(this, listener, result));
            Object response = result.awaitResult();
            return (GroupRoom)response;
        } catch (PartialKeyError e) {
            // PartialKeyError is what LoginTask.process throws when the room already verifies the
            // credentials.
            throw new AccountLoginException(context.getAccount());
        } catch (ConnectionError e) {
            // Uses the same message key as the invalid-name case in createSession, but is not
            // retryable here.
            throw new LoginRetryException(Messages.translate("Error.Logor.5"), false);
        }
    }

    public final SyncWorkspace getSession() {
        return this.cachedSession;
    }
    
}
