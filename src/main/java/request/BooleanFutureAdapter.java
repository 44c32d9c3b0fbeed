package request;

import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

/**
 * Blocking future for a boolean reply. Remote errors and timeouts come out as a RuntimeException
 * wrapping them.
 */
public final class BooleanFutureAdapter extends ResultFuture implements BooleanCallback {
    private Boolean getBooleanValue(int timeout) {
        try {
            return (Boolean) super.awaitWithTimeout(timeout);
        }
        catch (RemoteException | TimeoutException r) {
            throw new RuntimeException(r);
        }
    }

    @Override
    public final Object awaitWithTimeout(int timeout) {
        return this.getBooleanValue(timeout);
    }

    @Override
    public final void onBooleanValue(boolean value) {
        super.setValue(value);
    }
}
