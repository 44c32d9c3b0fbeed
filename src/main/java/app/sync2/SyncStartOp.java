/*
 * A transaction that creates a new timed sync element inside a group room. addStages appends the
 * completion stage after the superclass's stages. applyTransition picks the element kind from
 * syncType and builds it from the source, target, scope, revision and room. It then adds the
 * element to the lock set and links its key element into the room's slots, leaving the new key
 * pair in syncState.
 */
package app.sync2;

import app.access.CodeSets;
import app.access.KeyPair;
import app.access.Period;
import app.codec2.Serializer;
import entry.BaseEntry;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.timed.AbstractTimedElement;
import app.timed.FirstKindEvent;
import app.timed.SecondKindEvent;
import app.timed.ThirdKindEvent;
import app.transaction.LockSet;
import clearance2.GroupRoom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SyncStartOp extends Transaction {

    private TargetFinder completion;
    private BaseEntry sourceSync;
    private BaseEntry targetSync;
    private Period syncScope;
    private long revision;
    private byte syncType;
    private KeyPair syncState;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        stages.add(completion);
    }

    @Override
    protected final void applyTransition(LockSet working)
            throws FacadeBaseException {
        Element[] deps = working.getEntries();
        GroupRoom room = (GroupRoom) deps[0];
        AbstractTimedElement target;
        // Codes 55, 56 and 57 select the three event kinds, each built with the same arguments.
        // Any other value, such as 0, throws before anything is added.
        switch (syncType) {
        case 55:
            target = new FirstKindEvent(sourceSync, targetSync, syncScope, revision, room);
            break;
        case 56:
            target = new SecondKindEvent(sourceSync, targetSync, syncScope, revision, room);
            break;
        case 57:
            target = new ThirdKindEvent(sourceSync, targetSync, syncScope, revision, room);
            break;
        default:
            throw new FacadeBaseException("Unknown sync type" + syncType);
        }
        // The key pair is read only once a kind has been built. When assertions are on, its
        // element is checked to match a type in codeSetQ.
        syncState = target.getKeyPair();
        assert (syncState.getElement().matchesAnyType(CodeSets.codeSetQ));
        working.addElement(target);
        room.getSlots().addChild(syncState.getElement());
    }

    @Override
    public final short getTypeId() {
        return 280;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            addExtraField(buffer, length, fieldId, level);
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        writeFieldGroup(buffer, (byte) 0, writeLengthPlaceholder(buffer), level);
        return level + 1;
    }

}
