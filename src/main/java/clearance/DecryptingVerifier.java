package clearance;

import app.access.ElementKey;
import app.entity.Element;
import app.security.SymmetricKey;
import errors.ConnectionError;
import messaging.delivery.Delivery;

/**
 * Fills one folder by decrypting it with a given key, and refuses when the key does not open it.
 */
public final class DecryptingVerifier implements Delivery {

	private final ElementKey folder;
	private final SymmetricKey key;

	public DecryptingVerifier(ElementKey folder, SymmetricKey key) {
		this.folder = folder;
		this.key = key;
	}

	@Override
	public boolean accepts(ElementKey id) {
		return folder.equals(id);
	}

	@Override
	public void deliver(Element element) throws ConnectionError {
		element.decryptWithKey(key);
		if (!element.isDecrypted()) {
			throw new ConnectionError(element);
		}
	}
}
