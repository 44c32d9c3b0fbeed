package filefilter;

import app.access.ElementKey;
import app.access.KeyPair;
import app.access.MachineId;
import app.access.Period;
import app.codec2.Serializer;
import app.entity.Element;
import app.metadata.JobState;
import app.metadata.NameListMessage;
import app.metadata.PeriodicSchedule;
import app.metadata.StatusUpdate;
import app.metadata.SyncStatus;
import app.serial.reader.BaseMessage;
import clearance2.GroupRoom;
import codec.ServerClock;
import events2.ElementEvent;
import app.network.HostResolver;
import sync.VersionedElement;
import errors.ElementException;
import lombok.SneakyThrows;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Element that records a machine identity, a periodic schedule and a sync status log. Each field
 * is stored as a tagged, length-prefixed record.
 */
public class RecordedElement extends Element {

    @Deprecated
    private MachineId fallbackId;

    private byte mode;
    private KeyPair attributes;
    private String label;

    private MachineId id;
    private String name;
    private PeriodicSchedule counter;
    private SyncStatus stateLog;

    @Override
    @SneakyThrows(ElementException.class)
    public final VersionedElement copy() {
        RecordedElement out = (RecordedElement) super.copy();
        out.counter = this.counter.copy();
        out.stateLog = this.stateLog.deepCopy();
        assert out.isValid();
        // Folds fallbackId into id. With assertions off and both null, id stays null.
        if (out.id == null) {
            assert out.fallbackId != null;
            out.id = out.fallbackId;
        }
        // Copies never carry fallbackId, whether or not id was already set.
        if (out.fallbackId != null) {
            out.fallbackId = null;
        }
        return out;
    }

    @Override
    public final short getTypeId() {
        return 31;
    }

    @Override
    public final void assignFrom(final Element galaxyElement) {
        // The assertion message shows both this element's keys and the incoming ownKey to make a
        // mismatch visible.
        assert galaxyElement.ownKey.equals(getNodeKey()) : getNodeKey() + ", " + ownKey + ", " + galaxyElement.ownKey;
        copyIfNotDecrypted(galaxyElement.content);
    }

    /**
     * The last run is set before the machine id check, so it changes even when the method then
     * throws.
     */
    public final void recordState(HostResolver state, Calendar timestamp, StatusUpdate update) {
        final long time = timestamp.getTimeInMillis();
        {
            counter.setLastRun(timestamp);

            if (!state.state.machineId.equals(effectiveId()))
                throw new RuntimeException("Ids not equal: " + state.state.machineId + " " + effectiveId());
        }

        // An open log (no end time) gets a new START log chained onto it; any other phase updates
        // it in place.
        if (stateLog != null && ! stateLog.hasEndTime()) {
            if (update.getPhase() == JobState.START) {
                stateLog = new SyncStatus(stateLog, update, time);
            } else {
                stateLog.applyUpdate(update, time);
            }
        } else {
            // With no log or a closed log, a non-START update first opens a fresh START log, so it
            // never lands on a closed one.
            if (update.getPhase() == JobState.START) {
                stateLog = new SyncStatus(stateLog, update, time);
            } else {
                stateLog = new SyncStatus(null, new StatusUpdate(JobState.START), time);
                stateLog.applyUpdate(update,time);
            }
        }
    }

    /**
     * Overwrites id, name and label. The String mode goes to label, not to the byte mode field.
     */
    public final void setSource(final HostResolver state, final String mode) {
        id = state.state.machineId;
        name = state.getHostName2();
        label = mode;
    }

    @Override
    public final ElementKey getNodeKey() {
        return getSession().nodeKey();
    }

    @Override
    public final ElementKey getSelfKey() {
        return getSession().selfKey();
    }

    public final byte getMode() {
        return mode;
    }

    /**
     * id wins, and fallbackId is used only when id is null.
     */
    private MachineId effectiveId() {
        return id == null ? fallbackId : id;
    }

    public final PeriodicSchedule getCounter() {
        return counter;
    }

    @Override
    public final ElementEvent getDefaultHandler() {
        return new ElementEvent(this, null, app.access.ElementEvent.GENERAL);
    }

    // Legacy implementation directly dealing with encoding / decoding

    @Override
    public final int readFields(java.nio.ByteBuffer buff) {
        int size = super.readFields(buff);
        // The field count is a signed byte, so a value above 127 reads as negative and the loop
        // reads no fields.
        byte fieldCount = buff.get();

        for (byte fieldCounter = 0; fieldCounter < fieldCount; ++fieldCounter) {
            final int typ = Serializer.readLength(buff);
            final int ordinal = buff.getInt();
            final int oldpos = buff.position();
            // Fields may arrive in any order because each tag picks its target. Unknown tags go to
            // addExtraField.
            switch (ordinal) {
                case 1434631203:
                    this.counter = (PeriodicSchedule) BaseMessage.deserialize(buff);
                    break;
                case -1443801150:
                    this.fallbackId = MachineId.read(buff);
                    break;
                case -1586755326:
                    this.attributes = KeyPair.read(buff);
                    break;
                case -828174925:
                    this.label = Serializer.readString(buff);
                    break;
                case -218318990:
                    this.name = Serializer.readString(buff);
                    break;
                case 109757599:
                    this.stateLog = (SyncStatus) BaseMessage.deserialize(buff);
                    break;
                case 851559866:
                    this.mode = Serializer.readByte(buff);
                    break;
                case -1808162640:
                    this.id = MachineId.read(buff);
                    break;
                default:
                    addExtraField(buff, typ, ordinal, size);

            }
            readExtraField(buff, oldpos, typ, ordinal);

        }
        return size + 1;
    }

    @Override
    public final int computeLength(final ByteBuffer length, final ByteBuffer content) {
        int size = super.computeLength(length, content);

        int oldpos = writeLengthPlaceholder(length);
        int oldpos2 = writeLengthPlaceholder(content);
        byte nrofFields = 0;

        if (this.attributes != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -1586755326);
            this.attributes.write(content);
            patchLength(content, ret);
        }

        if (this.label != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -828174925);
            Serializer.writeString(this.label, content);
            patchLength(content, ret);
        }

        // fallbackId goes into the length buffer, not content, and is not counted in nrofFields.
        // Its presence is marked by the flag byte.
        boolean classId = false;
        if (this.fallbackId != null) {
            int ret = writeHeaderPlaceholder(length, -1443801150);
            this.fallbackId.write(length);
            patchLength(length, ret);
            classId = true;
        }

        if (this.id != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -1808162640);
            this.id.write(content);
            patchLength(content, ret);
        }

        if (this.name != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -218318990);
            Serializer.writeString(this.name, content);
            patchLength(content, ret);
        }

        if (this.counter != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 1434631203);
            this.counter.toBytes(content);
            patchLength(content, ret);
        }

        if (this.stateLog != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 109757599);
            this.stateLog.toBytes(content);
            patchLength(content, ret);
        }

        {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 851559866);
            Serializer.writeByte(this.mode, content);
            patchLength(content, ret);
        }

        // The flag is 1 only when fallbackId was written above.
        writeFieldGroup(length, (byte) (classId ? 1 : 0), oldpos, size);
        writeField(content, nrofFields, oldpos2, size);

        return size + 1;
    }

    // Legacy implementation directly dealing with encoding / decoding
    public RecordedElement() {
    }

    /**
     * The String mode becomes label, b becomes mode and parent becomes name. The log starts at the
     * current server time, not at create.
     */
    public RecordedElement(GroupRoom room, KeyPair attributes, MachineId machine, String parent, String mode, byte b, Period period, NameListMessage offset, long create) {
        super(room, (byte) 30);
        this.mode = b;
        this.attributes = attributes;
        this.label = mode;
        this.id = machine;
        assert this.id != null;
        this.name = parent;
        this.counter = new PeriodicSchedule(period, offset, create);
        this.stateLog = new SyncStatus(new StatusUpdate(JobState.START), ServerClock.currentTime());
    }
}
