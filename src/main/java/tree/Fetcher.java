/*
 * Strategy interface for obtaining an Element from a MetaProvider, with three shared instances:
 * DIRECT uses the delivery, SIMPLE asks by key pair only, and INTERRUPTIBLE waits synchronously.
 */
package tree;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;
import errors.ElementException;
import messaging.delivery.Delivery;

/**
 * Strategies for fetching an element from a MetaProvider.
 */
public interface Fetcher
{
	public static final Fetcher DIRECT = new DirectFetcher();
	public static final Fetcher SIMPLE = new SimpleFetcher();
	public static final Fetcher INTERRUPTIBLE = new InterruptibleFetcher();

	public Element fetch(MetaProvider store, Delivery delivery, KeyPair pair) throws ElementException;
}
