package app.profile;

import app.access.ElementKey;
import app.access.LoginName;
import app.codec2.Serializer;
import app.layout.SettingsStore;
import app.serial.reader.BaseMessage;
import group.GroupDetails;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the device keeps for one account between logins: its name, the company key the name
 * resolved to and the second key sent with it, the last group details, and the settings saved
 * under their names. Tagged fields, each a length, the field name's hash and the value.
 */
public final class SyncWorkspace extends BaseMessage implements SettingsStore {

	private LoginName account;
	private ElementKey primaryKey;
	private ElementKey secondaryKey;
	private GroupDetails state;
	private final TreeMap<String, BaseMessage> children = new TreeMap<>();

	public SyncWorkspace() {}

	public SyncWorkspace(LoginName account, ElementKey primaryKey, ElementKey secondaryKey) {
		this.account = account;
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
	}

	public final LoginName getAccount() { return account; }

	public final ElementKey getPrimaryKey() { return primaryKey; }

	public final ElementKey getSecondaryKey() { return secondaryKey; }

	@Override
	public final synchronized void setState(GroupDetails state) {
		this.state = state;
	}

	@Override
	public final synchronized GroupDetails getSettings() {
		return state;
	}

	/**
	 * A setting saved under a name that is already used replaces it.
	 */
	@Override
	public final synchronized void addChild(String name, BaseMessage settings) {
		children.put(name, settings);
	}

	@Override
	public final short getTypeId() { return 300; }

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
			case -1274920707:
				primaryKey = ElementKey.read(buf);
				break;
			case -305147829:
				secondaryKey = ElementKey.read(buf);
				break;
			case 109757585:
				state = (GroupDetails) BaseMessage.deserialize(buf);
				break;
			case 1659526655:
				int count = Serializer.readCount(buf);
				for (int i = 0; i < count; i++) {
					String name = Serializer.readString(buf);
					children.put(name, BaseMessage.deserialize(buf));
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
	public final synchronized int writeFields(ByteBuffer buf) {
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

		if (primaryKey != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -1274920707);
			primaryKey.write(buf);
			patchLength(buf, p);
		}

		if (secondaryKey != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, -305147829);
			secondaryKey.write(buf);
			patchLength(buf, p);
		}

		if (state != null) {
			numfields++;
			p = writeHeaderPlaceholder(buf, 109757585);
			state.toBytes(buf);
			patchLength(buf, p);
		}

		if (!children.isEmpty()) {
			numfields++;
			p = writeHeaderPlaceholder(buf, 1659526655);
			Serializer.writeCount(children.size(), buf);
			for (Map.Entry<String, BaseMessage> child : children.entrySet()) {
				Serializer.writeString(child.getKey(), buf);
				child.getValue().toBytes(buf);
			}
			patchLength(buf, p);
		}

		writeFieldGroup(buf, numfields, seekPos, startpos);
		return startpos+1;
	}
}
