/*
 * Lists shares through ISimpleSharingInterface with the same default request and 30000 ms limit as
 * RemoteShareLister, a timeout surfacing as TimeoutException. ShareListerCallback picks this
 * lister when the device reports that capability.
 */
package shares;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.ShareAccessThrough;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SimpleShareLister implements SharesProvider {

	private ICapabilities capabilities;

	public SimpleShareLister(ICapabilities capabilities) {
		this.capabilities = capabilities;
	}

	@Override
	public final List<ShareAccessThrough> getShares() throws TimeoutException {
		ListInfo info = ShareListerProxy.defaultListInfo();
		return capabilities.getInstance(ISimpleSharingInterface.class).myShares_async(info).checkedGet(
				30000L, TimeUnit.MILLISECONDS);
	}

}// class SimpleShareLister
