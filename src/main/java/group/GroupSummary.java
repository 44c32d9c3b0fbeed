/*
 * Describes a group by name, owner, admin and a hidden flag, serialised with type id 0x12f as a
 * keyed field group. The name may arrive as a parsed PlainName or as a deprecated plain string.
 * getName prefers the parsed name, then the string, then a fixed fallback. readFields and
 * writeFields share the same five integer keys.
 */
package group;

import app.access.ElementKey;
import app.access.PlainName;
import app.codec2.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;
import protocol.InvalidFileNameException;

public final class GroupSummary extends BaseMessage {

    private static final Logger log = LoggerFactory.getLogger(GroupSummary.class);
    @Deprecated
    private String legacyName;
    private PlainName name;
    private boolean hidden;
    private ElementKey owner;
    private ElementKey admin;

    public final PlainName getName() {
        PlainName result;
        // fall back to the legacy string name when no parsed name is stored
        if (name == null) {
            // If the legacy string is not a valid name, the error is logged and "unknown" is used;
            // an unchecked exception is thrown only if that also fails.
            try {
                result = new PlainName(legacyName);
            } catch (InvalidFileNameException k) {
                log.error("getName", k);
				try {
					result = new PlainName("unknown");
				} catch (InvalidFileNameException k1) {
					throw new RuntimeException(k1);
				}
			}
        } else result = name;
		return result;
	}

    public final ElementKey getOwner() {
		return owner;
	}

    public final ElementKey getAdmin() {
		return admin;
	}

    public final boolean isHidden() {
		return hidden;
	}

    @Override
    public final short getTypeId() {
		return 0x12f;
	}

    @Override
    public final String toString() {
		// Goes through getName, so a summary holding only the legacy string still prints a name.
		return "Group-name: " + getName();
	}

    @Override
    public final int readFields(ByteBuffer buf) {
		int sh = super.readFields(buf);
        // Entries are matched by key alone, so their order in the buffer does not matter.
        byte nf = buf.get();
		for (int n = 0; n < nf; ++n) {
            int _osh = Serializer.readSize(buf);
            int key = buf.getInt();
            int os = buf.position();
            switch (key) {
                case -2077292496:
                    admin = ElementKey.read(buf);
                    break;
                case 3373707:
                    legacyName = Serializer.readString(buf);
					break;
                case 98496370:
                    name = PlainName.read(buf);
					break;
                case 506342240:
                    owner = ElementKey.read(buf);
					break;
                case 2061264636:
                    hidden = Serializer.readBoolean(buf);
                    break;
				default:
                    // Unlisted keys go to addExtraField rather than being rejected.
                    addExtraField(buf, _osh, key, sh);
			}
            readExtraField(buf, os, _osh, key);
		}
		return sh + 1;
	}

    @Override
    public final int writeFields(ByteBuffer buf) {
		int sh = super.writeFields(buf);
        byte nf = 0;
        int _ph = writeLengthPlaceholder(buf);
		if (admin != null) {
			++nf;
            int _offset = writeHeaderPlaceholder(buf, -2077292496);
			admin.write(buf);
            patchLength(buf, _offset);
		}
        if (name != null) {
			++nf;
            int _offset = writeHeaderPlaceholder(buf, 98496370);
            name.toBytes(buf);
            patchLength(buf, _offset);
		}
		if (owner != null) {
			++nf;
            int _offset = writeHeaderPlaceholder(buf, 506342240);
			owner.write(buf);
            patchLength(buf, _offset);
		}
		// hidden is counted even when false; a summary with only legacyName set ends with nf = 2.
		++nf;
        int _offset2 = writeHeaderPlaceholder(buf, 2061264636);
        Serializer.writeBoolean(hidden, buf);
        patchLength(buf, _offset2);
		// The deprecated string is still written whenever it is set, alongside any parsed name.
		if (legacyName != null) {
			++nf;
            int _offset = writeHeaderPlaceholder(buf, 3373707);
            Serializer.writeString(legacyName, buf);
            patchLength(buf, _offset);
		}
        writeFieldGroup(buf, nf, _ph, sh);
		return sh + 1;
	}
}
