/*
 * Looks up a service instance by its interface class, typed accordingly.
 */
package sysinfo;

public interface ServiceLookup {

    <T> T getService(final Class<T> ifaceClass);
}
