package compat.accessibility;

/**
 * Before API 16 there is no node provider.
 */
final class NodeProviderLegacy implements NodeProviderDelegate {

    @Override
    public Object createProvider(NodeProviderCompat compat) {
        return null;
    }
}
