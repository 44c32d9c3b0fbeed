/*
 * Declares a single readiness query; the type parameter K does not appear in it.
 */
package app.cache.api;

public interface Probe<K>
{
    boolean isReady();
}
