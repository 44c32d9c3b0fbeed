package compat.accessibility;

/**
 * Creates the platform node provider for a {@link NodeProviderCompat}.
 */
interface NodeProviderDelegate {

    Object createProvider(NodeProviderCompat compat);
}
