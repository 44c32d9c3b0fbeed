package account;

import app.access.KeyPair;
import app.item.LazyItem;
import app.node.ClientContext;
import protocol.BaseRuntimeException;
import providers.ElementProvider;

public final class SessionFactory implements ElementProvider {

	private ClientContext nc;

	public SessionFactory (ClientContext nc)
	{
		this.nc=nc;
	}

	@Override
	public final LazyItem createElement(KeyPair link) {
		// Must match the single type byte returned by getSupportedTypes; any other link type throws.
		if (link.getType() != 40)
			throw new BaseRuntimeException();
		return new AccountSession(nc, link);
	}

	@Override
	public final byte[] getSupportedTypes() {
		// A new array on each call, so callers cannot alter the type in place.
		return new byte[] {40};
	}

}// class SessionFactory
