/*
 * Defers the choice between the simple and full share listers until a capability check answers,
 * then forwards getShares to the chosen one. The constructor starts the check; ShareListerCallback
 * completes the settable future that sharesFuture wraps, and getProvider blocks on it. A listing
 * can wait up to 30000 ms for the provider and another 30000 ms for the shares.
 */
package shares;

import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.Ordering;
import com.lanladex.roof.nas_config.ShareAccessThrough;
import com.lanladex.roof.rpc.Capability;

import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListenableFuture;
import futures.SettableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ShareListerProxy implements SharesProvider {

	private ExceptionalFuture<SharesProvider, RoofException> sharesFuture;
	ICapabilities capabilities;

	public ShareListerProxy(ICapabilities capabilities) {
		this.capabilities = capabilities;
		refresh();
	}

	private void refresh() {
		final SettableFuture<SharesProvider> sp = SettableFuture.create();
		Capability annotation = ISimpleSharingInterface.class.getAnnotation(Capability.class);
		String cap = annotation.value();
		ListenableFuture<Boolean> hasCapability = this.capabilities.hasCapability(cap, false);
		Futures.addCallback(hasCapability, new ShareListerCallback (this, sp));
		this.sharesFuture = Futures.catching(sp, RoofException.MAPPER);
	}

	/**
	 * A RoofException from the first wait triggers one new check and a second wait; a failure
	 * there is not caught here.
	 */
	private SharesProvider getProvider() throws TimeoutException {
		try {
			return this.sharesFuture.checkedGet(30000L, TimeUnit.MILLISECONDS);
		}
		catch (RoofException e) {
			refresh();
			return this.sharesFuture.checkedGet(30000L, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public final List<ShareAccessThrough> getShares() throws TimeoutException, InterruptedException {
		return getProvider().getShares();
	}

	/**
	 * Shared by both listers so they send the same list request.
	 */
	public static ListInfo defaultListInfo() {
		return new ListInfo(-1, 0, Collections.emptyMap(), new Ordering("", true));
	}

}// class ShareListerProxy
