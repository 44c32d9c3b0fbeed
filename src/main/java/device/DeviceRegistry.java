/*
 * Holds a list of device records along with a private-key config, a state blob and an active flag,
 * and serializes them as length-prefixed fields tagged with int ids. resolve replaces the first
 * record with a matching deviceId or appends a new one, and getDevices exposes the list read-only.
 * readFields also accepts a legacy status blob, which afterDecrypt moves into state. computeLength
 * writes every field into the data buffer.
 */
package device;

import app.certificate.ByteBlob;
import app.certificate.RawBlob;
import app.codec2.Serializer;
import app.crypto.PrivateKey;
import app.entity.Element;
import app.serial.reader.BaseMessage;

import com.lanladex.device.DeviceId;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceRegistry extends Element {
    private PrivateKey config;
    private ByteBlob state;

    @Deprecated
    private RawBlob legacyStatus;

    private boolean active;

    private List<DeviceInfo2> devices;

    public DeviceRegistry(Element parent, PrivateKey config, ByteBlob state) {
        super(parent, (byte) 40);
        this.config = config;
        this.state = state;

        // Only this constructor creates the list; the no-argument constructor leaves devices null
        // until readFields loads a devices field.
        this.devices = new ArrayList<DeviceInfo2>();
    }

    public final PrivateKey getConfig() {
        return this.config;
    }

    public final ByteBlob getState() {
        return this.state;
    }

    /**
     * Only sets the active flag, which computeLength always writes.
     */
    public final void indexesFor(boolean b) {
        this.active = b;
    }

    @Override
    public final void afterDecrypt() {
        super.afterDecrypt();
        // migrate the deprecated status blob into the state
        if (this.legacyStatus != null) {
            this.state = new ByteBlob(this.legacyStatus.bytes);
            this.legacyStatus = null;
        }
    }

    public final void setConfigAndState(PrivateKey cfg, ByteBlob state) {
        this.config = cfg;
        this.state = state;
    }

    public final List<DeviceInfo2> getDevices() {
        // Returns a view, not a copy, so later resolve or removeDevice calls show through it,
        // while callers cannot change the list themselves.
        return Collections.unmodifiableList(devices);
    }

    /**
     * 根据 deviceId 替换已有记录，没有则添加新记录。
     * @param info 需要修改的新详细资料
     */
    public final void resolve(DeviceInfo2 info) {
        // A linear scan by deviceId; equals is called on stored records, so each needs a non-null
        // deviceId. If two stored records share an id, only the first is replaced.
        for (int i=0;i<devices.size();i++) {
            DeviceInfo2 device = devices.get(i);
            if (device.deviceId.equals(info.deviceId)) {
                devices.set(i, info);
                return;
            }
        }

        devices.add(info);
    }

    public final void removeDevice(DeviceId deviceId) {
        for (int i=0;i<devices.size();i++) {
            DeviceInfo2 device = devices.get(i);
            // equals is called on the argument, so deviceId must be non-null. Only the first match
            // is removed, and an unknown id leaves the list as it was.
            if (deviceId.equals(device.deviceId)) {
                devices.remove(i);
                break;
            }
        }
    }

    @Override
    public final short getTypeId() {
        return 42;
    }

    public DeviceRegistry() {}

    @Override
    public final int readFields(ByteBuffer data) {
        int base = super.readFields(data);
        byte fieldCount = data.get();
        for (int index = 0; index < fieldCount; index++) {
            // Each field is a length, then an int id, then its payload; after every branch, known
            // or unknown, readExtraField gets the payload start and length.
            int length = Serializer.readLength(data);
            int fieldId = data.getInt();
            int start = data.position();
            switch (fieldId) {
                //config
                case -1121569785: {
                    config = PrivateKey.decode(data);
                } break;
                //state
                case -1593838114: {
                    state = ByteBlob.read(data);
                } break;
                //status
                case -427867956: {
                    // The legacy blob is only held until afterDecrypt converts it into state.
                    legacyStatus = RawBlob.read(data);
                } break;
                //active
                case 950755294: {
                    active = Serializer.readBoolean(data);
                } break;
                //devices
                case -1327419397: {
                    // Replaces any existing list. A count of 2 reads two messages in sequence
                    // through BaseMessage.deserialize, and the cast fails if a stored message is
                    // not a DeviceInfo2.
                    int size = Serializer.readCount(data);
                    devices = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        DeviceInfo2 info = (DeviceInfo2) BaseMessage.deserialize(data);
                        devices.add(info);
                    }
                } break;
                // Unrecognized ids are kept through addExtraField rather than dropped.
                default: {
                    addExtraField(data, length, fieldId, base);
                }
            }
            readExtraField(data, start, length, fieldId);
        }
        return base + 1 + 0;
    }

    @Override
    public final int computeLength(ByteBuffer extra, ByteBuffer data) {
        int base = super.computeLength(extra, data);
        // Both buffers get a length placeholder up front, which the two group calls at the end
        // fill in, so those calls must stay last.
        int extraLengthPos = writeLengthPlaceholder(extra);
        int dataLengthPos = writeLengthPlaceholder(data);

        int header;
        byte fieldCount = 0;

        //state
        if (this.state != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -1593838114);
            this.state.write(data);
            patchLength(data, header);
        }
        //devices
        if (this.devices != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -1327419397);
            // remaining counts down once per written device, and the assert checks that the count
            // written up front matches the records written.
            int remaining = this.devices.size();
            Serializer.writeCount(remaining, data);
            for (DeviceInfo2 device : this.devices) {
                device.toBytes(data);
                remaining--;
            }
            assert remaining == 0;
            patchLength(data, header);
        }
        //active
        fieldCount++;
        // active has no null case, so it is always written and always counted.
        header = writeHeaderPlaceholder(data, 950755294);
        Serializer.writeBoolean(this.active, data);
        patchLength(data, header);
        //status
        if (this.legacyStatus != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -427867956);
            this.legacyStatus.write(data);
            patchLength(data, header);
        }
        //config
        if (this.config != null) {
            fieldCount++;
            header = writeHeaderPlaceholder(data, -1121569785);
            this.config.writeTo(data);
            patchLength(data, header);
        }

        // This class writes no extra fields, so the extra group is closed with count zero. The
        // data group gets the accumulated count, for example 5 when state, devices, the legacy
        // blob and config are all non-null.
        writeFieldGroup(extra, (byte) 0, extraLengthPos, base);
        writeDataFieldGroup(data, fieldCount, dataLengthPos, base);

        return base + 1 + 0;
    }
}
