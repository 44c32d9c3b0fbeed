/*
 * Registers share listing under the UserManagement capability name: for each capabilities object
 * it builds a new ShareListerProxy and exposes it as SharesProvider, marked cacheable. The client
 * factory passed to setClientFactory is ignored.
 */
package shares;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.capabilities.ICapabilityFactory;
import app.device3.ClientFactory;

public final class UserManagementFactory implements ICapabilityFactory {

	@Override
	public final void setClientFactory(ClientFactory clientFactory) {
	}

	@Override
	public final Object createInstance(ICapabilities capabilities) {
		ShareListerProxy slp = new ShareListerProxy(capabilities);
		return slp;

	}

	@Override
	public final boolean isCacheable() {
		return true;
	}

	@Override
	public final String getCapability() {
		return "com.lanladex.service.model.roof.nas.UserManagement";
	}

	@Override
	public final Class<SharesProvider> getInterfaceClass() {
		return SharesProvider.class;
	}

}
