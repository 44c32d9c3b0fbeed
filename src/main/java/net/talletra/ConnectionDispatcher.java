/*
 * Queues request jobs into a PacketSender and matches incoming packets back to pending jobs by
 * their header. A Driver polls isReady and process, and process hands pending I/O to
 * ManagedConnection.connectOrDispatch. Any failure goes through setError or abortAll. abortAll
 * swaps the reader, writer and job queue under this object's lock, then fails the old jobs outside
 * it. shutdown only sets a flag and wakes the driver. The next process call that finds no pending
 * I/O turns that flag into a disposal and throws ConnectionException.
 */
package net.talletra;

import app.common.HelloMessage;
import app.common.RoutedMessage;
import app.security.SymmetricKey;
import io.selector.ChannelClosedException;
import io.selector.ConnectionException;
import io.selector.Driver;
import io.selector.DriverClient;
import io.selector.Registrar;
import io.selector.SingleClientDriver;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import network.EndpointSource;
import rpc.errors.DeadlineException;
import sys.Time;
import transport.PacketHandler;
import transport.PacketHeader;
import transport.PacketReader;
import transport.PacketSender;

/**
 * Sends requests over a managed connection and routes the replies back to
 * their jobs.
 */
public class ConnectionDispatcher implements ChannelDispatcher, DriverClient, PacketHandler
{
	/** Optional listener for reply timings. */
	public static FrameListener reporter;
	
	private final String name;
	/**
	 * Set by shutdown. process acts on it only when no I/O is pending, so queued work is handled
	 * first.
	 */
	private boolean shutdownRequested;
    private final Driver scheduler;
	/**
	 * Holds only the first cause passed to setError. Once it is non-null, submit fails new jobs
	 * and both isReady and process throw.
	 */
	private Throwable disposeCause = null;
	/**
	 * Holds only jobs submitted with a handler. abortAll replaces it under the lock, so submit and
	 * onPacket read it inside synchronized blocks.
	 */
	protected DispatchJobQueue pendings;
	protected final ManagedConnection state;
	private Object attachment = null;
	private PacketReader reader;
	private PacketSender writer;

    /**
     * Creates a new {@link ConnectionDispatcher} and registers it with a
     * {@link SingleClientDriver}.
     */
	public ConnectionDispatcher(EndpointSource self, String name) {
		this(self, name, true);
	}
	
	/**
	 * A SingleClientDriver named after this dispatcher is created for it.
	 */
	public ConnectionDispatcher(EndpointSource self, String name, boolean blocking) {
		// Every public constructor passes true for hintedOnline.
		this(self, name, true, new SingleClientDriver(name));
	}

	public ConnectionDispatcher(EndpointSource self, String name, Driver scheduler) {
	    this(self, name, true, scheduler);
	}

	private ConnectionDispatcher(EndpointSource self, String name, boolean hintedOnline, Driver scheduler) {
		this.name = name;
		this.scheduler = scheduler;
		
		//module-private initialization
		this.state = new ManagedConnection(self, hintedOnline);
		this.pendings = new DispatchJobQueue();
		assert pendings != null;
		this.shutdownRequested = false;
        this.reader = new PacketReader(this);
        this.writer = new PacketSender(this);
        //register self
        try {register();} catch (IOException e) {
        	throw new RuntimeException(e);
        } catch (ChannelClosedException e) {
        	throw new RuntimeException(e);
        }
	}

	public void register() throws IOException, ChannelClosedException {
		this.scheduler.init(this);
	}
	
	@Override
	public final boolean isBusy() {
		// Requests submitted without a handler never enter pendings, so they never make this true.
		return !pendings.pending.isEmpty();
	}
	
	@Override
	public final void submit(RoutedMessage request, final ResponseHandler handler) {
		try {
		    request.getKey();
		    
		    final RequestJob job;
		    // The error check, enqueue and wakeup share the lock that abortAll takes. A job
		    // therefore lands either in the old queue before its snapshot, and is failed there, or
		    // in the fresh one.
		    synchronized (this) {
		        job = new RequestJob(request, handler);
		        {
		            DeadlineException e = currentError();
		            if (e != null) {
		                throw e;
		            }
		        }
		        if (handler != null) pendings.add(job);
		        writer.enqueue(job);
		        notifyAll();
		        scheduler.wakeup(this);
		    }
		} catch (ChannelClosedException e) {
			// A closed channel disposes the whole dispatcher. setError then fails every job
			// already in pendings.
			setError(e);
		} catch (DeadlineException e) {
			// The job built inside the lock is out of scope here, so a new one is made only to
			// deliver the failure to the handler.
			RequestJob job = new RequestJob(request, handler);
			job.fail(e);
		}
	}
	
	private DeadlineException currentError() {
		// A disposal takes precedence over the connection's own error; null means requests may
		// still be queued.
		return disposeCause != null ? new DeadlineException("Connection disposed", disposeCause)
				: state.getError();
	}
	
	private boolean hasPendingIo() {
		return this.reader.hasPendingWork() || this.writer.hasPending();
	}
	
	@Override
	public final boolean isReady() throws ConnectionException {
		final Throwable disposed = this.disposeCause;
		if (disposed != null) {
			throw new ConnectionException(disposed);
		}
		// Being connected alone makes it ready, so that process can run the idle disconnect and
		// keep-alive.
		return this.shutdownRequested || hasPendingIo() || state.isConnected();
	}
	
	@Override
	public final void process(Registrar r) throws ConnectionException {
		if (this.disposeCause != null) {
			throw new ConnectionException(this.disposeCause);
		}
		boolean hasWork = hasPendingIo();
		// A DeadlineException fails the current jobs but keeps the dispatcher usable. A closed
		// channel disposes it and is reported to the driver as ConnectionException.
		if (hasWork) try {
			handle(r);
		} catch (DeadlineException e) {
			abortAll(e);
		} catch (ChannelClosedException e) {
			setError(e);
			throw new ConnectionException(this.disposeCause);
		} else {
			if (this.shutdownRequested) {
				setError(new Exception("shutdown"));
				throw new ConnectionException(this.disposeCause);
			}
		    state.disconnectIfIdle();
	        // A keep-alive is sent only when the connection is still up after the idle check and
	        // the writer has nothing queued.
	        if (state.isConnected() && writer.isIdle()) try {
	        	state.keepAlive();
	        } catch (DeadlineException e) {
	        	abortAll(e);
	        }
		}
	}
	
	@Override
	public final void setError(Throwable cause) {
		// Later calls are ignored, so abortAll runs once here and the first cause stays in every
		// later error.
		if (this.disposeCause != null) return;
		assert cause != null;
		this.disposeCause = cause;
		abortAll(currentError());
	}
	
    public void handle(Registrar r) throws DeadlineException, ChannelClosedException {
        try {
            state.connectOrDispatch(this, r, writer, reader);
        } catch (InterruptedException e) {
            // The interrupt is kept on the thread for the driver to see; like connectOrDispatch,
            // it is not stored as this connection's error.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Fails all pending jobs and starts over with a fresh reader, writer and
     * job queue.
     * @param cause
     */
    public void abortAll(final DeadlineException cause) {
        final RequestJob[] swap;
        synchronized (this) {
            //won't write data any more
            swap = pendings.snapshot();
            this.reader = new PacketReader(this);
            this.writer = new PacketSender(this);
            
    		pendings = new DispatchJobQueue();
    		state.closeConnection();
        }
    	// Jobs are failed after the lock is released, so their handlers run without this monitor
    	// held.
    	for (RequestJob b : swap) {
    		if(b != null) b.fail(cause);
    	}
    }

    @Override
    public final void setResult(Object result) {
        this.attachment = result;
    }

    @Override
    public final Object getState() {
        return this.attachment;
    }
	
	public final HelloMessage begin(SymmetricKey myKeys) {
		// Only the current reader gets the codec. A reader created later by abortAll does not get
		// it from this call.
		reader.setCodec(myKeys);
		return state.createChannel(myKeys);
	}
	
    @Override
    public synchronized void shutdown() {
    	try {
    		// The flag is set before the wakeup, so it stays set even if the wakeup throws and
    		// notifyAll is skipped.
    		shutdownRequested = true;
    		scheduler.wakeup(this);
    		notifyAll();
		} catch (ChannelClosedException e) {/*ignore*/}
    }
    
	@Override
	public final void onPacket(PacketHeader head, ByteBuffer payload, SocketAddress peer) {
        final RequestJob job;
        synchronized (this) {
            // A header that expects no reply marks the last reply for its job, and find is told
            // so.
            final boolean lastReply = !head.expectsReply();
            job = pendings.find(head, lastReply);
            if (lastReply) {
        		PacketSender.noop();
            }
        }
        final FrameListener listener = reporter;
        if (listener != null) {
        	// For example, with createdMillis 1000, a current time of 1250 and queuedMillis 40,
        	// the listener gets 250 and 210.
        	int dur = (int) (Time.millis()-job.createdMillis);
        	listener.handleFrame(job.ping.getKind(), job.ping.getType(), dur, dur-job.queuedMillis);
        }
        // Dispatch runs outside the lock, so the job's handler can call back into submit.
        job.dispatch(head, payload, peer);		
	}
	
	
	@Override
	public String toString() {
		return this.name+", disposed: " +disposeCause+", pendings: "+pendings+", channel: " + state;
	}

}
