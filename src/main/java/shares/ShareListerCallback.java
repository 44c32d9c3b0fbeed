/*
 * Completes the proxy's pending future once the capability check ends: true yields a
 * SimpleShareLister, false a RemoteShareLister, and a failure is stored in the future so
 * getProvider sees it.
 */
package shares;

import futures.Callback;
import futures.SettableFuture;

final class ShareListerCallback implements Callback {
	final ShareListerProxy proxy;
	private final SettableFuture<SharesProvider> settable;

	ShareListerCallback(ShareListerProxy proxy, SettableFuture<SharesProvider> settable) {
		this.proxy = proxy;
		this.settable = settable;
	}

	@Override
	public final void onSuccess(Object result) {
		if ((Boolean)result) {
			settable.set(new SimpleShareLister(this.proxy.capabilities));
		}
		else {
			settable.set(new RemoteShareLister(this.proxy.capabilities));
		}
	}

	@Override
	public final void onFailure(Throwable t) {
		settable.setException(t);
	}
}
