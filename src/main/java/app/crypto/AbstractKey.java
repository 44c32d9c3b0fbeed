/*
 * Base for RSA key wrappers; toString shows the underlying key parameters.
 */
package app.crypto;

import org.bouncycastle.crypto.params.RSAKeyParameters;

public abstract class AbstractKey {
    @Override
    public String toString() {
        return getKey().toString();
    }

    protected abstract RSAKeyParameters getKey();
}
