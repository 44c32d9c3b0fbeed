/*
 * Holds the single outcome of a computation, set by complete or fail; either one wakes threads
 * blocked in get through notifyAll and passes the outcome to the stored listener. get waits
 * through Time.waitUntil, using this future's test() as the condition. It then returns the value
 * or rethrows the stored error without a checked-exception declaration. Listener callbacks run on
 * the completing thread after the monitor is released.
 */
package async;

import sys.Condition2;
import sys.Time;

/**
 * Represents a computation in progress.
 */
public class Future2<V, E extends Exception> implements Condition2 {

    public boolean done;
    private V value;
    private E error;

    private FutureListener<V, E> listener;

    /**
     * The listener is taken and cleared under the lock but called after the lock is released, so a
     * callback never runs while holding this future's monitor.
     */
    public void fail(E error) {
        FutureListener<V, E> l;
        synchronized (this) {
            l = listener;
            listener = null;
            this.error = error;
            done = true;
            notifyAll();
        }
        notifyListener(l);
    }

    public void complete(V value) {
        FutureListener<V, E> l;
        synchronized (this) {
            l = listener;
            listener = null;
            this.value = value;
            done = true;
            notifyAll();
        }
        notifyListener(l);
    }

    /**
     * Blocks until operation is finished, or we have a timeout.
     */
    public final synchronized V get(long timeout) {
        try {
            Time.waitUntil(this, timeout, this);
            assert (done);
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        } catch (Throwable t) {
            // sneakyThrow lets the stored checked error E escape get, which declares no checked
            // exceptions.
            throw sneakyThrow(t);
        }
    }

    public final boolean isFailed() {
        return error != null;
    }

    public final E getError() {
        return error;
    }

    public final V getValue() {
        return value;
    }

    public final boolean isSuccess() {
        // A future completed with fail(null) keeps error null and so counts as a success.
        return done && !isFailed();
    }

    public final boolean isDone() {
        return done;
    }

    public final void copyTo(Future2<V, E> f) {
        if (done && f != null) {
            if (error == null)
                f.complete(value);
            else
                f.fail(error);
        }
    }

    /**
     * If the future is already done, the listener is called at once on the caller's thread;
     * otherwise it replaces any earlier stored listener and is called on completion.
     */
    public final void addListener(FutureListener<V, E> l) {
        synchronized (this) {
            if (!done) {
                this.listener = l;
                l = null;
            }
        }
        notifyListener(l);
    }

    private final void notifyListener(FutureListener<V, E> l) {
        if (l != null) {
            assert done;
            if (isFailed())
                l.onFailure(error);
            else
                l.onSuccess(value);
        }
    }

    @Override
    public final boolean test() {
        return done;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    public final V await(long timeout) {
        return get(timeout);
    }
}
