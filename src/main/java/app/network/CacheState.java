package app.network;

import app.lock.request.Signature2;

/**
 * The network state that content upload listings are requested with: the signed page view that
 * the server checks on each listing call.
 */
public final class CacheState {

	private final Signature2 pageView;

	public CacheState(Signature2 pageView) {
		this.pageView = pageView;
	}

	public final Signature2 getPageView() {
		return pageView;
	}
}
