/*
 * Keeps an active session's pending lists and group details current by requesting them again in
 * batches. The constructor sends the first batch request with this object as BatchListener. A
 * successful reply schedules a RefreshTask, which applies the data and resubmits this object after
 * a long delay, while errors resubmit it sooner. The timer, relation store and listener fields are
 * package-visible so that RefreshTask can use them.
 */
package app.login;

import app.access.MachineId;
import app.change.PairManager;
import app.change.PendingList;
import app.entity.SessionHolder;
import clearance2.GroupRoom;
import client.session.MessageHandler;
import events2.ElementEvent;
import events2.EventSink;
import group.GroupDetails;
import net.talletra.ResultFuture;
import net.zalvilix.BatchListener;
import net.zalvilix.RequestHandler;
import pool.TaskExecutor;
import protocol.SuspensionMessage;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

public final class PeriodicLoginRefresher extends ResultFuture<GroupDetails> implements BatchListener, Runnable {
    private final RequestHandler registrar;
    private final MachineId accountInfo;
    private final SessionHolder session;
    final PairManager relationStore;
    final TaskExecutor timer;
    final MessageHandler listener;
    private final EventSink eventSink;
    
    public PeriodicLoginRefresher(TaskExecutor timer, SessionHolder ref, PairManager relationStore, MessageHandler listener, MachineId accountInfo, RequestHandler message, EventSink eventSink) {
        this.registrar = message;
        this.session = ref;
        this.accountInfo = accountInfo;
        this.relationStore = relationStore;
        this.timer = timer;
        this.listener = listener;
        this.registrar.handleBatch(this, ref.getActiveSession().getInvitableMembers(), accountInfo, ref.getActiveSession().getTransport());
        this.eventSink = eventSink;
    }

    @Override
    public final synchronized void run() {
        GroupRoom room = this.session.getActiveSession();
        this.registrar.handleBatch(this, room.getInvitableMembers(), this.accountInfo, room.getTransport());
    }

    @Override
    public final void onArray(PendingList[] lists, GroupDetails details) {
        // Results are not applied here but handed to a RefreshTask on the timer.
        this.timer.schedule(0L, 2000, new RefreshTask(this, lists, details));
    }

    @Override
    public final void onConnectionError(ChainedIOException error) {
        super.onConnectionError(error);
        // Connection failures retry after a delay of 30000.
        this.timer.submitAfter(30000L, this);
    }

    @Override
    public final void onProtocolError(RemoteException error) {
        super.onProtocolError(error);
        // 2430: the account is suspended; report it and retry sooner
        if (error.getTypeId() == 2430) {
            // The error is cast to SuspensionMessage so its start and reason go into the event
            // payload, which is sent asynchronously.
            this.eventSink.dispatchAsync(new ElementEvent(this.session.getActiveSession(), new Object[]{((SuspensionMessage)error).getSuspendedSince(), ((SuspensionMessage)error).getSuspensionReason()}, app.access.ElementEvent.ACCOUNT_SUSPENDED));
            this.timer.submitAfter(2000L, this);
        } else {
            this.timer.submitAfter(30000L, this);
        }

    }
}
