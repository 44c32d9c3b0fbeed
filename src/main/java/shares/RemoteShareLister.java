/*
 * Lists shares through the full ISharingInterface capability, sending the default list request and
 * waiting up to 30000 ms, after which checkedGet throws TimeoutException. ShareListerCallback
 * picks this lister when the simple sharing capability is reported absent.
 */
package shares;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.nas_config.ISharingInterface;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.ShareAccessThrough;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RemoteShareLister implements SharesProvider {

	private ICapabilities capabilities;

	public RemoteShareLister(ICapabilities capabilities) {
		this.capabilities = capabilities;
	}

	@Override
	public final List<ShareAccessThrough> getShares() throws TimeoutException {
		ListInfo info = ShareListerProxy.defaultListInfo();
		return capabilities.getInstance(ISharingInterface.class).myShares_async(info).checkedGet(
				30000L, TimeUnit.MILLISECONDS);
	}

}// class RemoteShareLister
