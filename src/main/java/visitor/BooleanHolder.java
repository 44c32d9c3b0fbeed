/*
 * Future for a boolean result that completes when visitBoolean stores the value. It extends the
 * raw ResultFuture, so the waited value is cast to Boolean. A RemoteException or TimeoutException
 * from the wait is rethrown wrapped in a RuntimeException.
 */
package visitor;

import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class BooleanHolder extends ResultFuture implements BooleanVisitor {

    @Override
    public final Object awaitWithTimeout(int timeout) {
        Boolean bool;
        return bool = this.awaitWithTimeoutChecked(timeout);
    }

    private Boolean awaitWithTimeoutChecked(int timeout) {

        Boolean local;
        try {
            if (false) {
                throw (RemoteException) null;
            }
            // The raw parent returns Object, and this cast relies on visitBoolean being the only
            // setter.
            local = (Boolean) super.awaitWithTimeout(timeout);
            return local;
        } catch (RemoteException | TimeoutException exception) {
            throw new RuntimeException(exception);
        }
    }

    public final boolean signal() throws ChainedIOException {
        boolean value;
        try {
            if (false) {
                throw (TimeoutException) null;
            }
            // Auto-unboxing the Boolean would throw NullPointerException if the stored value were
            // null.
            value = this.awaitWithTimeoutChecked(0);
        } catch (TimeoutException timeoutException) {
            throw new RuntimeException(timeoutException);
        }

        return value;
    }

    @Override
    public final void visitBoolean(boolean state) {
        // The boolean is boxed before it is stored, and storing it completes the future.
        super.setValue(state);
    }
}
