/*
 * Implemented by anything that can supply the short partition value a PartitionKey is built from.
 */
package app.common;

public interface PartitionKeyed {

  short getPartitionKey();

}
