/*
 * Exposes a lazily loaded element, always cast to DeviceRegistry, as its device list and as an
 * authentication provider. Lombok's @SneakyThrows lets a FlaggedException from super.getElement()
 * escape without being declared.
 */
package account;

import app.access.KeyPair;
import app.certificate.ByteBlob;
import com.lanladex.roof.capabilities.IAuthenticationProvider;
import app.crypto.PrivateKey;
import app.error.FlaggedException;
import app.item.LazyItem;
import app.node.ClientContext;
import device.DeviceInfo2;
import device.DeviceRegistry;

import java.util.List;

import lombok.SneakyThrows;

public final class AccountSession extends LazyItem {

	public AccountSession(ClientContext nc, KeyPair link) {
		super(nc, link);
	}

	@SneakyThrows(FlaggedException.class)
	public final DeviceRegistry getItemPath() {
		return (DeviceRegistry)super.getElement();
	}

	@SneakyThrows(FlaggedException.class)
	public final List<DeviceInfo2> getShares() {
		return ((DeviceRegistry)super.getElement()).getDevices();
	}

	/**
	 * Calls super.getElement() twice, taking getConfig() as the private key and getState() as the
	 * certificate, and builds a new provider on every call.
	 */
	@SneakyThrows(FlaggedException.class)
	public final IAuthenticationProvider getAuthProvider() {
		PrivateKey userPrivKey =((DeviceRegistry)super.getElement()).getConfig();
		ByteBlob userCert =((DeviceRegistry)super.getElement()).getState();
		return new UserAuthProvider (this, userPrivKey, userCert);
	}

}// class AccountSession
