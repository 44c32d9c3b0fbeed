// Stand-in for the Lucene store transform package (no registry serves it): the reading side.
package org.apache.lucene.store.transform.algorithm;

public interface ReadDataTransformer extends DataTransformer {

	/** Takes the parameters that the writing side's getConfig stored. */
	void setConfig(byte[] config);
}
