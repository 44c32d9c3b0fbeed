package app.crypto;

import keys.AsymmetricPublicKey;

public abstract class AbstractKey {
    @Override
    public String toString() {
        return getKey().toString();
    }

    protected abstract AsymmetricPublicKey getKey();
}
