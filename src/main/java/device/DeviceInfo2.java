package device;

import app.certificate.SessionTag;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;

import com.lanladex.device.DeviceId;

import java.nio.ByteBuffer;

/**
 * Device record encoded as a byte count of tagged fields, each with a length, an integer id and a
 * payload, so fields may arrive in any order.
 */
public final class DeviceInfo2 extends BaseMessage {

    public DeviceId deviceId;

    private String deviceName;
    private String hostName;
    private String model;

    private DeviceType type;
    private boolean enabled;

    private String path;

    private SessionTag credentials;

    /**
     * All other fields stay null, so until setters run only deviceId and enabled are written.
     */
    public DeviceInfo2(DeviceId did) {
        this.deviceId = did;
    }

    /**
     * 获取设备ID对象。
     * Returns the unique identifier of the device.
     *
     * @return 设备IDDevice ID object
     */
    public final DeviceId getDeviceId() {
        return this.deviceId;
    }

    /**
     * 获取设备名称。
     * Returns the name of the device.
     *
     * @return 设备名称Device name
     */
    public final String getDeviceName() {
        return this.deviceName;
    }

    /**
     * 设置设备名称。
     * Sets the name of the device.
     *
     * @param deviceName 设备名称Device name
     */
    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * 获取主机名。
     * Returns the host name of the device.
     *
     * @return 主机名称Host name
     */
    public final String getHostName() {
        return this.hostName;
    }

    /**
     * 设置主机名。
     * Sets the host name of the device.
     *
     * @param hostName 主机名称Host name
     */
    public final void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * 设置设备类型。
     * Sets the type of the device.
     *
     * @param type 设备类型Device type
     */
    public final void setType(DeviceType type) {
        this.type = type;
    }

    /**
     * 判断设备是否已启用。
     * Returns whether the device is enabled.
     *
     * @return 设备是否启用Whether the device is enabled
     */
    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * 设置设备是否已启用。
     * Sets whether the device is enabled.
     *
     * @param enabled 设备是否启用Whether the device is enabled
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 获取设备路径。
     * Returns the path of the device.
     *
     * @return 设备路径Device path
     */
    public final String getPath() {
        return this.path;
    }

    /**
     * 设置设备路径。
     * Sets the path of the device.
     *
     * @param path 设备路径Device path
     */
    public final void setPath(String path) {
        this.path = path;
    }

    @Override
    public final String toString() {
        // Shows only id and name; either may print as null.
        return this.deviceId + ", " + this.deviceName;
    }

    @Override
    public final short getTypeId() {
        // Constant for the class; it does not depend on which fields are set.
        return 330;
    }

    /**
     * Leaves every field null and enabled false.
     */
    public DeviceInfo2() {}

    @Override
    public final int readFields(ByteBuffer data) {
        // Fields are read in arrival order. An absent field keeps its current value. fieldCount is
        // a signed byte, so at most 127 fields are read.
        int base = super.readFields(data); byte fieldCount = data.get(); for (int index = 0; index < fieldCount; index++) {int length = Serializer.readLength(data);int fieldId = data.getInt();int start = data.position();switch (fieldId) {
        //credentials
        case -644529902: {
            this.credentials = SessionTag.read(data);
        } break;
        //deviceId
        case 1109191185: {
            // A deviceId field overrides the id given to the constructor.
            this.deviceId = DeviceId.readFromBuffer(data);
        } break;
        //type
        case 781190832: {
            // An unlisted type code becomes UNKNOWN rather than failing the read.
            this.type = DeviceType.read(data);
        } break;
        //deviceName
        case 1714148973: {
            this.deviceName = Serializer.readString(data);
        } break;
        //model
        case 1216985755: {
            this.model = Serializer.readString(data);
        } break;
        //path
        case -1051830678: {
            this.path = Serializer.readString(data);
        } break;
        //enabled
        case -575550134: {
            this.enabled = Serializer.readBoolean(data);
        } break;
        //hostName
        case -265713450: {
            this.hostName = Serializer.readString(data);
        } break;
        // Unrecognised ids go to addExtraField instead of failing the read. readExtraField still
        // runs afterwards with the recorded start and length.
        default: {
            this.addExtraField(data, length, fieldId, base);
        }
    }this.readExtraField(data, start, length, fieldId);}return base + 1 + 0;
    }

    @Override
    public final int writeFields(ByteBuffer data) {
        // Despite its name, this writes the message: a length placeholder, then each set field
        // behind a header whose length is filled in after its payload.
        int base = super.writeFields(data); int lengthPos = writeLengthPlaceholder(data); byte fieldCount = 0; int header;
        //credentials
        if (this.credentials != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -644529902);
            this.credentials.toBytes(data);
            // Must follow the payload so the header placeholder receives the field's length.
            patchLength(data, header);
        }
        //deviceId
        if (this.deviceId != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, 1109191185);
            this.deviceId.toBytes(data);
            patchLength(data, header);
        }
        //type
        if (this.type != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, 781190832);
            this.type.write(data);
            patchLength(data, header);
        }
        //deviceName
        if (this.deviceName != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, 1714148973);
            Serializer.writeString(this.deviceName, data);
            patchLength(data, header);
        }
        //model
        if (this.model != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, 1216985755);
            Serializer.writeString(this.model, data);
            patchLength(data, header);
        }
        //path
        if (this.path != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -1051830678);
            Serializer.writeString(this.path, data);
            patchLength(data, header);
        }
        //enabled
        fieldCount++;
        // enabled is a primitive, so it is always written, unlike the nullable fields.
        header = writeHeaderPlaceholder(data, -575550134);
        Serializer.writeBoolean(this.enabled, data);
        patchLength(data, header);
        //hostName
        if (this.hostName != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -265713450);
            Serializer.writeString(this.hostName, data);
            patchLength(data, header);
        }

        // At most eight fields are written here, well inside the byte count.
        writeFieldGroup(data, fieldCount, lengthPos, base);

        return base + 1 + 0;
    }
}
