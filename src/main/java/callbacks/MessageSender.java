/*
 * Sends three kinds of request, each with the callback that should receive the matching type of
 * reply.
 */
package callbacks;

import app.security.SymmetricKey;
import net.jalriro.address.ServerType;

import java.util.Set;

public interface MessageSender {
    void sendIntPair(LongStringCallback callback, int firstInt, int secondInt, String label);

    @Deprecated
    void sendSymmetricKey(KeyPairCallback callback, SymmetricKey key, String name, int count);

    void sendMachineSet(ServerListCallback callback, Set<ServerType> servers);
}
