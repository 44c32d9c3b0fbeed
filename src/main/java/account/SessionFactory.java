package account;

import app.access.KeyPair;
import app.item.LazyItem;
import app.node.ClientContext;
import protocol.BaseRuntimeException;
import provider.SessionProvider;

public final class SessionFactory implements SessionProvider {

	private ClientContext nc;

	public SessionFactory (ClientContext nc)
	{
		this.nc=nc;
	}

	@Override
	public final LazyItem createSession(KeyPair link) {
		// Must match the single type byte returned by getSessionType; any other link type throws.
		if (link.getType() != 40)
			throw new BaseRuntimeException();
		return new AccountSession(nc, link);
	}

	@Override
	public final byte[] getSessionType() {
		// A new array on each call, so callers cannot alter the type in place.
		return new byte[] {40};
	}

}// class SessionFactory
