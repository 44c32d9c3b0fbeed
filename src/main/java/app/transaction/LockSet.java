package app.transaction;

import app.entity.Element;
import app.meta.api.MetaProvider;

/**
 * Metadata provider that can also be given elements and other providers to collect.
 */
public interface LockSet extends MetaProvider {

	void addAll(MetaProvider... metaProviders);

	void addElement(Element element);

	Element[] getEntries();

}
