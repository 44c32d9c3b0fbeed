// Stand-in for the data transformer of the Lucene store transform package (no registry serves
// it): what app.transform's cipher transformers implement.
package org.apache.lucene.store.transform.algorithm;

public interface DataTransformer {

	/** Transforms inLength bytes of in from inOffset into out; returns the bytes written. */
	int transform(byte[] in, int inOffset, int inLength, byte[] out, int outLength);

	DataTransformer copy();
}
