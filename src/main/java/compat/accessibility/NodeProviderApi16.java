package compat.accessibility;

/**
 * API 16: a platform provider that forwards to the compat object.
 */
final class NodeProviderApi16 implements NodeProviderDelegate {

    @Override
    public Object createProvider(NodeProviderCompat compat) {
        return new NodeProviderAdapter(new ProviderDelegate(this, compat));
    }
}
