// Stand-in for the Lucene store transform package (no registry serves it): the writing side.
package org.apache.lucene.store.transform.algorithm;

public interface StoreDataTransformer extends DataTransformer {

	/** Parameters stored with the data for the reading side's setConfig. */
	byte[] getConfig();
}
