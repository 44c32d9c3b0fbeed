/*
 * Fetcher that waits on requestMetaSync and turns an interrupted wait into
 * ElementReceptionFailedException for the key pair.
 */
package tree;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import errors.ElementReceptionFailedException;
import lombok.SneakyThrows;
import messaging.delivery.Delivery;

final class InterruptibleFetcher implements Fetcher
{
	@SneakyThrows
	public final Element fetch(MetaProvider store, Delivery delivery, KeyPair pair)
	{
		try
		{
			return store.requestMetaSync(delivery, pair, true);
		}
		catch (InterruptedException ex)
		{
			// Setting the flag again lets callers further up still see the interruption after the
			// exception unwinds.
			Thread.currentThread().interrupt();
			throw new ElementReceptionFailedException(pair, ex);
		}
	}
}
