/*
 * Implements MessageSender by wrapping each call's arguments in a request message and submitting
 * it, together with the caller's callback, over the connection inherited from ConnectionDelegate.
 * Each method only builds the message and submits it, and any reply reaches the callback through
 * the connection.
 */
package callbacks;

import app.security.SymmetricKey;
import messages2.IntPairStringMessage;
import messages2.MachineSetMessage;
import messages2.SymmetricKeyMessage;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;
import net.jalriro.address.ServerType;

import java.util.Set;

public final class DefaultMessageSender extends ConnectionDelegate implements MessageSender {
    public DefaultMessageSender(ChannelDispatcher channelDispatcher) {
        super(channelDispatcher);
    }

    @Override
    public final void sendSymmetricKey(KeyPairCallback callback, SymmetricKey symmetricKey, String name, int tag) {
        // The callback is submitted along with the request and is not stored in this class.
        connection.submit(new SymmetricKeyMessage(symmetricKey, name, tag), callback);
    }

    @Override
    public final void sendIntPair(LongStringCallback callback, int param1, int param2, String param3) {
        connection.submit(new IntPairStringMessage(param1, param2, param3), callback);
    }

    @Override
    public final void sendMachineSet(ServerListCallback callback, Set<ServerType> machineTypes) {
        connection.submit(new MachineSetMessage(machineTypes), callback);
    }
}
