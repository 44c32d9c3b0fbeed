/*
 * PairMessage subtype for a request naming an account. It adds three strings, an address key, a
 * profile and a boolean flag in its own field group after the pair's. The full constructor fills
 * the pair from the given key and the profile's public key, and sets flag to true. The empty
 * constructor serves reading. Strings, address and profile are written only when non-null and flag
 * is always written, so one to six fields go out.
 */
package app.lock;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.profile.UserProfile2;

import java.nio.ByteBuffer;

public final class NamedRequest extends PairMessage {

	@Override
    public final short getTypeId() {
        return 1426;
    }

	@Override
	public final int readFields(ByteBuffer buffer) {
		int size = super.readFields(buffer);
		byte tally = buffer.get();
		for (byte current = 0; current < tally; ++ current) {
			int field = Serializer.readType(buffer);
			int id = buffer.getInt();
			int index = buffer.position();
			switch (id) {
				case 3202695:
					label = Serializer.readString(buffer);
					break;
				case 96619420:
					title = Serializer.readString(buffer);
					break;
				case 1380082205:
					address = ElementKey.read(buffer);
					break;
				case 3237038:
					// The profile is decoded as a general message and then cast, so a different
					// type here throws ClassCastException.
					descriptor = (UserProfile2) deserialize(buffer);
					break;
				case -799713412:
					name = Serializer.readString(buffer);
					break;
				case -129790630:
					flag = Serializer.readBoolean(buffer);
					break;
				default:
					addExtraField(buffer, field, id, size);
					break;
			}
			readExtraField(buffer, index, field, id);
		}
		return 1 + size;
	}

	@Override
	public final int writeFields(ByteBuffer buffer) {
		int size = super.writeFields(buffer);
		byte tally = 0;
		int groupIndex = writeLengthPlaceholder(buffer);
		if (title != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 96619420);
			Serializer.writeString(title, buffer);
			patchLength(buffer, fieldIndex);
		}
		if (label != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 3202695);
			Serializer.writeString(label, buffer);
			patchLength(buffer, fieldIndex);
		}
		if (descriptor != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 3237038);
			descriptor.toBytes(buffer);
			patchLength(buffer, fieldIndex);
		}
		if (name != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -799713412);
			Serializer.writeString(name, buffer);
			patchLength(buffer, fieldIndex);
		}
		if (address != null) {
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, 1380082205);
			address.write(buffer);
			patchLength(buffer, fieldIndex);
		}
		{
			// flag has no null state, so it is always written; a request made by the empty
			// constructor and never read writes false.
			tally ++;
			int fieldIndex = writeHeaderPlaceholder(buffer, -129790630);
			Serializer.writeBoolean(flag, buffer);
			patchLength(buffer, fieldIndex);
		}
		writeFieldGroup(buffer, tally, groupIndex, size);
		return 1 + size;
	}

	public NamedRequest(ElementKey aKey, UserProfile2 aProfile, ElementKey anAddress, String aLabel, String aName, String aTitle) {
		// aProfile must be non-null, since its public key is read before any field is set; the
		// pair constructor's assertion on its second key then applies to that public key.
		super(aKey, aProfile.getPublicKey());
		name = aName;
		address = anAddress;
		label = aLabel;
		descriptor = aProfile;
		// Requests built through this constructor start with flag true; only reading a buffer that
		// carries false can clear it.
		flag = true;
		title = aTitle;
	}

	/** The profile of the account the request names. */
	public final UserProfile2 getProfile() {
		return descriptor;
	}

	/** The address key the request carries (the new account's room). */
	public final ElementKey getAddress() {
		return address;
	}

	public NamedRequest() {
	}

	/*
	 * Instance
	 */

	private ElementKey address;
	private UserProfile2 descriptor;
	private String name;
	private String label;
	private boolean flag;
	private String title;
}
