package app.timed;

import app.access.ElementKey;
import app.access.MachineId;
import app.access.Period;
import app.codec2.Serializer;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.metadata.JobState;
import app.metadata.PeriodicSchedule;
import app.metadata.StatusUpdate;
import app.metadata.SyncStatus;
import app.serial.reader.BaseMessage;
import clearance2.GroupRoom;
import codec.ServerClock;
import entry.BaseEntry;
import events2.ElementEvent;
import flags.Flags;
import sync.VersionedElement;

import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Base for timed elements that link a source and a target entry with a schedule and a sync log.
 */
public abstract class AbstractTimedElement extends Element {

    private BaseEntry source;
    private BaseEntry target;

    private PeriodicSchedule counter;

    private SyncStatus stateLog;

    @Override
    public final VersionedElement copy() {
        // All four fields must be non-null, or copy throws NullPointerException.
        AbstractTimedElement out = (AbstractTimedElement) super.copy();
        out.counter = this.counter.copy();
        out.stateLog = this.stateLog.deepCopy();
        out.source = source.copy();
        out.target = target.copy();
        return out;
    }

    /**
     * Set once at class initialization from the class's desired assertion status.
     */
    private static final boolean ASSERTIONS_DISABLED = !AbstractTimedElement.class.desiredAssertionStatus();

    public AbstractTimedElement(BaseEntry mirror, BaseEntry target, Period period, long create, GroupRoom parent, byte type) {
        super(parent, type);
        // invoked only when assertions are enabled
        if (!ASSERTIONS_DISABLED) {
            Flags.alwaysOn();
        }
        this.source = mirror;
        this.target = target;

        // Unlike RecordedElement, the schedule gets a null offset.
        this.counter = new PeriodicSchedule(period, null, create);

        // The log starts at the current server time, not at create.
        this.stateLog = new SyncStatus(new StatusUpdate(JobState.START), ServerClock.currentTime());
    }

    public final BaseEntry getSource() {
        return source;
    }

    public final BaseEntry getTarget() {
        return target;
    }

    public final PeriodicSchedule getCounter() {
        return counter;
    }

    /**
     * The last run is set before the checks, so it changes even when an exception follows. The id
     * must match both source and target.
     */
    public final void recordChange(MachineId id, Calendar calendar, StatusUpdate update) throws FacadeBaseException {
        counter.setLastRun(calendar);
        final long time = calendar.getTimeInMillis();

        if (! source.matches(id)) {
            throw new FacadeBaseException("source " + source + " has a problem with " + id);
        }
        if (! target.matches(id)) {
            throw new FacadeBaseException("target " + target + " has a problem with " + id);
        }

        // The update is always applied to the existing log. A START does not open a new one here.
        stateLog.applyUpdate(update, time);
    }

    @Override
    public final ElementKey getNodeKey() {
        return getSession().nodeKey();
    }

    @Override
    public final ElementKey getSelfKey() {
        return getSession().selfKey();
    }

    @Override
    public final ElementEvent getDefaultHandler() {
        return new ElementEvent(this, null, app.access.ElementEvent.GENERAL);
    }

    // Legacy implementation directly dealing with encoding / decoding

    public AbstractTimedElement() {
    }

    @Override
    public int readFields(ByteBuffer buff) {
        int size = super.readFields(buff);
        byte fieldCount = buff.get();

        for (byte fieldCounter = 0; fieldCounter < fieldCount; ++fieldCounter) {
            final int typ = Serializer.readLength(buff);
            final int ordinal = buff.getInt();
            final int oldpos = buff.position();
            switch (ordinal) {
                case 1434631203:
                    this.counter = (PeriodicSchedule) BaseMessage.deserialize(buff);
                    break;
                case 109757599: //SYNCSTATUS
                    this.stateLog = (SyncStatus) BaseMessage.deserialize(buff);
                    break;
                case -880905839:
                    this.target = (BaseEntry) BaseMessage.deserialize(buff);
                    break;
                case -896505829:
                    this.source = (BaseEntry) BaseMessage.deserialize(buff);
                    break;
                default:
                    addExtraField(buff, typ, ordinal, size);

            }
            readExtraField(buff, oldpos, typ, ordinal);

        }
        return size + 1;
    }

    @Override
    public int computeLength(ByteBuffer length, ByteBuffer content) {
        int size = super.computeLength(length, content);

        int oldpos = writeLengthPlaceholder(length);
        int oldpos2 = writeLengthPlaceholder(content);
        byte nrofFields = 0;

        // Write order differs from the read switch, which is fine because reading selects by tag.
        if (this.counter != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 1434631203);
            this.counter.toBytes(content);
            patchLength(content, ret);
        }

        if (this.source != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -896505829);
            this.source.toBytes(content);
            patchLength(content, ret);
        }

        if (this.stateLog != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, 109757599);
            this.stateLog.toBytes(content);
            patchLength(content, ret);
        }

        if (this.target != null) {
            ++nrofFields;
            int ret = writeHeaderPlaceholder(content, -880905839);
            this.target.toBytes(content);
            patchLength(content, ret);
        }

        // The flag byte is always 0 for this class.
        writeFieldGroup(length,(byte) 0, oldpos, size);
        writeField(content, nrofFields, oldpos2, size);

        return size + 1;
    }

    public final app.access.KeyPair createKeyPair() {
        return getKeyPair();
    }
}
