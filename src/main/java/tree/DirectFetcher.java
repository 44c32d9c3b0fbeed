/*
 * Fetcher that passes the delivery and key pair to requestMeta, with SneakyThrows letting
 * ElementException escape without a throws clause.
 */
package tree;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;
import lombok.SneakyThrows;
import errors.ElementException;

final class DirectFetcher implements Fetcher
{
	@SneakyThrows(ElementException.class)
	public final Element fetch(MetaProvider store, Delivery delivery, KeyPair pair)
	{
		return store.requestMeta(delivery, pair);
	}
}
