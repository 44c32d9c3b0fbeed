/*
 * Receives the three parts of a reply: a private key, a public key and a machine id.
 */
package callbacks;

import app.access.MachineId;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import net.talletra.ResponseHandler;

public interface KeyPairCallback extends ResponseHandler {
    void accept(PrivateKey privateKey, PublicKey publicKey, MachineId machineId);
}
