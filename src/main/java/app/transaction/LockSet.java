package app.transaction;

import app.access.KeyPair;
import app.entity.Element;
import app.meta.api.MetaProvider;

/**
 * Metadata provider that can also be given elements and other providers to collect.
 */
public interface LockSet extends MetaProvider {

	void addAll(MetaProvider... metaProviders);

	void addElement(Element element);

	/**
	 * The element under key, to be changed in this transaction.
	 */
	Element addElement(KeyPair key);

	Element[] getEntries();

}
