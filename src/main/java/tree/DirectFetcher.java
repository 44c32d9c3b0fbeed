package tree;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;

final class DirectFetcher implements Fetcher
{
	public final Element fetch(MetaProvider store, Delivery delivery, KeyPair pair)
	{
		// Passes the delivery on to the store, unlike SimpleFetcher.
		return store.requestMeta(delivery, pair);
	}
}
