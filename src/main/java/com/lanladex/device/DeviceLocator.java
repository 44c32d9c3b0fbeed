/*
 * Sends device requests over the inherited connection, pairing each outgoing message with the
 * handler that receives its reply. Only encode blocks, waiting until the reply completes its
 * BytesResult. The other three methods return at once and leave the reply to their listener.
 */
package com.lanladex.device;

import app.crypto.PublicKey;
import app.device.DeviceIdsMessage;
import app.device.DeviceIpAddressMessage;
import app.device.DeviceIpAddressTimedMessage;
import app.device.SignatureBlockMessage;
import app.lock.request.Signature2;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;

public final class DeviceLocator extends ConnectionDelegate implements Searcher {

    public DeviceLocator(final ChannelDispatcher channel) {
        super(channel);
    }

    public final byte[] encode(final PublicKey key, final Signature2 signature) {
        final BytesResult result = new BytesResult();
        // sends the request and waits for the reply
        connection.submit(new SignatureBlockMessage(key, signature), result);
        return result.await();
    }

    public final void sendDeviceStatus(final StatusListener listener, final DeviceId deviceId) {
        connection.submit(new DeviceIpAddressMessage(deviceId), listener);
    }

    public final void sendDeviceSequence(final SequenceListener listener, final DeviceId deviceId) {
        connection.submit(new DeviceIpAddressTimedMessage(deviceId), listener);
    }

    /**
     * StatesResult implements StatesListener, so a caller who passes one here can then wait for
     * the states through its await or signal.
     */
    public final void sendDeviceIds(final StatesListener listener, final DeviceId[] deviceIds) {
        connection.submit(new DeviceIdsMessage(deviceIds), listener);
    }
}
