package sysinfo;

/**
 * Marks the service that a ServiceLookup hands out for Lookup.class; it declares no members.
 */
public interface Lookup {
}
