package settings;

import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import java.nio.ByteBuffer;

public final class ServerAddress extends BaseMessage {

    private String host = "127.0.0.1";

    private int port = 33333;

    private boolean enabled = false;

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void disable() {
        this.enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

    @Override
    public short getTypeId() {
        return 2512;
    }

    @Override
    public int readFields(ByteBuffer buf) {
        int propsStartPos = super.readFields(buf);
        byte fieldsCount = buf.get();
        // A negative count byte makes the loop run zero times.
        for (int i = 0; i < fieldsCount; i++) {
            int fieldSize = Serializer.readSize(buf);
            int fieldTag = buf.getInt();
            int startPos = buf.position();
            switch (fieldTag) {
                case -1609594047:
                    enabled = Serializer.readBoolean(buf);
                    break;
                case -1147692044:
                    host = Serializer.readString(buf);
                    break;
                case 3446913:
                    port = Serializer.readInt(buf);
                    break;
                default:
                    addExtraField(buf, fieldSize, fieldTag, propsStartPos);
                    break;
            }
            // As in LanguageSettings, called after every field with its start position and
            // declared size.
            readExtraField(buf, startPos, fieldSize, fieldTag);
        }
        return propsStartPos + 1;
    }

    @Override
    public int writeFields(ByteBuffer buf) {
        int fieldsCount = super.writeFields(buf);
        int itemSizePos = writeLengthPlaceholder(buf);
        byte fieldsCount2 = 0;
        int lengthPosition;
        if (host != null) {
            fieldsCount2 = 1;
            lengthPosition = writeHeaderPlaceholder(buf, -1147692044);
            Serializer.writeString(host, buf);
            patchLength(buf, lengthPosition);
        }
        // Field count: with a host it goes 1, then 2 after enabled and 3 after port; without a
        // host it ends at 2.
        byte fieldsCount3 = (byte) (fieldsCount2 + 1);
        lengthPosition = writeHeaderPlaceholder(buf, -1609594047);
        Serializer.writeBoolean(enabled, buf);
        patchLength(buf, lengthPosition);
        fieldsCount2 = (byte) (fieldsCount3 + 1);
        lengthPosition = writeHeaderPlaceholder(buf, 3446913);
        Serializer.writeInt(port, buf);
        patchLength(buf, lengthPosition);
        writeFieldGroup(buf, fieldsCount2, itemSizePos, fieldsCount);
        return fieldsCount + 1;
    }
}
