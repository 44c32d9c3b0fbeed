/*
 * Builds the Java client components around one shared event loop and one device id, which is read
 * once when the factory is created. The constructor registers a Password template on a MessagePack
 * instance. It then passes that instance, two cached thread pools and a two-thread scheduler to
 * the event loop. RPC connections and remote-access clients reuse that loop, while discovery
 * managers receive only the device id and are started before they are returned. dispose shuts the
 * shared loop down under every connection and remote-access client this factory has handed out.
 */
package com.lanladex.roof.client;

import com.lanladex.device.DeviceId;
import com.lanladex.roof.capabilities.IInvoker;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.client.discovery.JavaDiscoveryManager;
import com.lanladex.roof.client.remoteaccess.RemoteAccessClient;
import com.lanladex.roof.client.rpc.MessagePackConnection;
import com.lanladex.roof.client.rpc.MessagePackInvoker;
import com.lanladex.roof.client.rpc.RoofEventLoop;
import com.lanladex.roof.client.rpc.RoofMessagePack;
import com.lanladex.roof.client.rpc.template.PasswordTemplate;
import com.lanladex.roof.discovery.IDiscoveryManager;
import com.lanladex.roof.nas_config.Password;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;

import app.certificate.ByteBlob;

import app.device3.ClientFactory;

import java.net.UnknownHostException;
import java.util.concurrent.Executors;

import org.msgpack.MessagePack;

public class JavaRoofClientFactory implements ClientFactory {
    /**
     * Read once per factory, so every discovery manager and remote-access client created here
     * reports the same own id.
     */
    private DeviceId ownDeviceId = JavaDiscoveryManager.getLocalDeviceID();
    private RoofEventLoop eventLoop;

    public JavaRoofClientFactory() {
        MessagePack pack = new RoofMessagePack();
        // The template is registered before the pack is handed to the event loop, so Password
        // values can be packed by connections that use this loop.
        pack.register(Password.class, new PasswordTemplate());
        eventLoop = new RoofEventLoop(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 
                Executors.newScheduledThreadPool(2), pack);
    }

    @Override
    public IDiscoveryManager createDiscoveryManager() {
        try {
            JavaDiscoveryManager javaDiscoveryManager = new JavaDiscoveryManager();
            javaDiscoveryManager.setOwnDeviceId(ownDeviceId);
            // The manager is started before it is returned, so callers get a running instance. An
            // UnknownHostException raised while building or starting it is rethrown unchecked,
            // because the interface method declares no checked exceptions.
            javaDiscoveryManager.start();
            return javaDiscoveryManager;
        }
        catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IRemoteAccessClient createRemoteAccessClient(ByteBlob certificate) {
        RemoteAccessClient remoteAccessClient = new RemoteAccessClient(eventLoop.getClientFactory());
        remoteAccessClient.setCertificate(certificate);
        remoteAccessClient.setOwnDeviceId(ownDeviceId);
        return remoteAccessClient;
    }
    
    @Override
    public IRpcConnection createRpcConnection() {
        MessagePackConnection messagePackConnection = new MessagePackConnection();
        messagePackConnection.setEventLoop(eventLoop);
        return messagePackConnection;
    }
    
    @Override
    public IInvoker createInvoker() {
        // Invokers are built without the event loop, unlike connections.
        return new MessagePackInvoker();
    }
    
    @Override
    public void dispose() {
        eventLoop.shutdown();
    }
}
