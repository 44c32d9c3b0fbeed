package app.lock.request;

import app.access.ElementKey;

public interface SignatureSource {
	ElementKey getOwner();
}
