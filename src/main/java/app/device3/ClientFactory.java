/*
 * Creates the clients a device connection uses: a remote-access client bound to a user
 * certificate, an invoker, an RPC connection and a discovery manager.
 */
package app.device3;

import app.certificate.ByteBlob;
import com.lanladex.roof.capabilities.IInvoker;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.discovery.IDiscoveryManager;
import com.lanladex.roof.remoteaccess.IRemoteAccessClient;

public interface ClientFactory {
	IRemoteAccessClient createRemoteAccessClient(ByteBlob userCert);

	IInvoker createInvoker();

	IRpcConnection createRpcConnection();

	IDiscoveryManager createDiscoveryManager();

	void dispose();

}// class ClientFactory
