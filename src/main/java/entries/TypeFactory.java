/*
 * Decodes entry messages: it peeks at the type byte, builds the matching entry from the same
 * buffer, and falls back to MessageParser for any other type.
 */
package entries;

import app.common.Message2;
import app.common.MessageParser;
import net.jalriro.address.ServerType;

import java.nio.ByteBuffer;

public final class TypeFactory {

    /**
     * The kind shared by every EntryMessage, taken from the position of SCORING in ServerType, so
     * reordering that enum changes this value.
     */
    public static final byte typeCode = (byte) ServerType.SCORING.ordinal();

    public static Message2 create(final ByteBuffer in) {
        Message2 m;
        switch (Message2.peekType(in)) {
            case 4:
                m = new FullLinksEntry(in);
                break;
            case 2:
                m = new ValueEntry(in);
                break;
            case 3:
                m = new KeyListEntry(in);
                break;
            case 7:
                m = new ResetEntry(in);
                break;
            case 6:
                m = new LinksResetEntry(in);
                break;
            case 5:
                m = new ClearEntry(in);
                break;
            default:
                m = MessageParser.parseMessage(in);
                break;
        }
        return m;
    }

}
