/*
 * Blocking holder for a key pair reply. accept stores the public key and machine id and then sets
 * the private key as the future's value, and every getter waits on that value first. Remote errors
 * and timeouts are rethrown as unchecked exceptions.
 */
package callbacks;

import app.access.MachineId;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class KeyPairResult extends ResultFuture implements KeyPairCallback {
    private PublicKey publicKey;
    private MachineId machineId;

    @Override
    public final Object awaitWithTimeout(int timeout) throws TimeoutException {
        // Timed wait whose result is the private key set by accept.
        return getKeyAt(timeout);
    }

    private PrivateKey getKeyAt(int timeout) throws TimeoutException {
        try {
            return (PrivateKey) super.awaitWithTimeout(timeout);
        } catch (RemoteException e) {
            // RemoteException is wrapped in a RuntimeException, so TimeoutException is the only
            // checked exception callers see.
            throw new RuntimeException(e);
        }
    }

    public final PrivateKey getPrivateKey() {
        try {
            // Waits with a timeout of 0; what 0 means is decided by ResultFuture.
            return getKeyAt(0);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits on the same value as getPrivateKey, so the public key is read only after accept has run.
     */
    public final PublicKey getPublicKey() {
        try {
            getKeyAt(0);
            return publicKey;
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public final MachineId getMachineId() {
        try {
            // Waiting first means the machine id is read only after accept has stored it.
            getKeyAt(0);
            return machineId;
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void accept(PrivateKey key, PublicKey publicKey, MachineId machineId) {
        // Both fields are set before setValue, so a getter released by setValue already sees them
        // stored.
        this.publicKey = publicKey;
        this.machineId = machineId;
        super.setValue(key);
    }
}
