/*
 * Fetcher that ignores the delivery and asks the store by key pair alone through getMeta, with
 * SneakyThrows letting ElementException escape.
 */
package tree;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;
import lombok.SneakyThrows;
import errors.ElementException;

final class SimpleFetcher implements Fetcher
{
	@SneakyThrows(ElementException.class)
	public final Element fetch(MetaProvider store, Delivery delivery, KeyPair pair)
	{
		return store.getMeta(pair);
	}
}
