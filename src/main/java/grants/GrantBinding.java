package grants;

import app.keys.KeyGrant;
import datasource.Source;

/**
 * The access-list grant that an item of the root container was made from.
 */
public final class GrantBinding implements Source {

	private final KeyGrant grant;

	public GrantBinding(KeyGrant grant) {
		this.grant = grant;
	}

	public KeyGrant getGrant() {
		return grant;
	}
}
