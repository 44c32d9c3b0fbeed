package app.profile;

import app.access.LoginName;
import app.codec2.Serializer;
import app.metadata.PasswordVerifier;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import storage.StorageLocations;

/**
 * The account that logs in by default on this device, and, when the user chose to keep them, the
 * login key, the password verifier and the option entries. Tagged fields, each a length, the
 * field name's hash and the value.
 */
public final class UserSettings extends BaseMessage {

	private static final Logger log = LoggerFactory.getLogger(UserSettings.class);

	private LoginName account;
	private SymmetricKey key;
	private PasswordVerifier verifier;
	private List<String> entries;

	public UserSettings() {}

	public UserSettings(LoginName account) {
		this.account = account;
	}

	public UserSettings(LoginName account, SymmetricKey key, PasswordVerifier verifier, List<String> entries) {
		this.account = account;
		this.key = key;
		this.verifier = verifier;
		this.entries = new ArrayList<String>(entries);
	}

	/**
	 * Writes the settings to the file "settings" in the default user folder. The login has
	 * already succeeded, so a failed write is logged and not thrown.
	 */
	public static void saveDefault(UserSettings settings) {
		File dir = StorageLocations.getInstance().getDefaultUserDir();
		try {
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Could not create " + dir);
			}
			settings.writeToFile(new File(dir, "settings"));
		} catch (IOException e) {
			log.warn("Could not save the default user settings", e);
		}
	}

	@Override
	public final short getTypeId() { return 305; }

	@Override
	public final int readFields(ByteBuffer buf) {
		int startpos = super.readFields(buf);
		byte numfields = buf.get();
		while (numfields-- > 0) {
			int len = Serializer.readLength(buf);
			int token = buf.getInt();
			int mark = buf.position();

			switch(token) {
			case -1177318867:
				account = LoginName.read(buf);
				break;
			case 106079:
				key = SymmetricKey.deserialize(buf);
				break;
			case -1994383658:
				verifier = PasswordVerifier.read(buf);
				break;
			case -1591573360:
				int count = Serializer.readCount(buf);
				entries = new ArrayList<String>(Math.min(count, buf.remaining()));
				for (int i = 0; i < count; i++) {
					entries.add(Serializer.readString(buf));
				}
				break;
			default:
				addExtraField(buf, len, token, startpos);
				break;
			}
			readExtraField(buf, mark, len, token);
		}
		return startpos+1;
	}

	@Override
	public final int writeFields(ByteBuffer buf) {
		final int startpos = super.writeFields(buf);
		byte numfields = 0;
		final int seekPos = writeLengthPlaceholder(buf);
		int p;

		if (account != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1177318867);
			account.toBytes(buf);
			patchLength(buf, p);
		}

		if (key != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, 106079);
			key.writeTo(buf);
			patchLength(buf, p);
		}

		if (verifier != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1994383658);
			verifier.toBytes(buf);
			patchLength(buf, p);
		}

		if (entries != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1591573360);
			Serializer.writeCount(entries.size(), buf);
			for (String entry : entries) {
				Serializer.writeString(entry, buf);
			}
			patchLength(buf, p);
		}

		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos+1;
	}
}
