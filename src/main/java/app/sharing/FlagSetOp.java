/*
 * A non-retryable transaction that sets or clears the locked state on a set of entries. addStages
 * adds a FlagTargetFilter for each target key that matches none of the types in codeSetG.
 * applyTransition then calls setLocked(flagged) on every element in the lock set. The decoded
 * config message serves as the pre-commit hook and is the only field this class encodes.
 */
package app.sharing;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.Privilege;
import serialization.ObjectSerializer;
import app.codec2.Serializer;
import protocol.messages.ConfigMessage;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.fault.FacadeBaseException;
import app.lock.BaseMessage;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FlagSetOp extends Transaction {

    private ArrayList<ElementKey> targets;
    /**
     * Package-private so that FlagTargetFilter can compare it with each element's current locks.
     */
    boolean flagged;
    private ConfigMessage config;

    @Override
    public final void addStages(ArrayList<TargetFinder> stages) {
        super.addStages(stages);
        for (int i = 0; i < targets.size(); i++) {
            if (!targets.get(i).matchesAnyType(CodeSets.codeSetG)) {
                stages.add(new FlagTargetFilter(this, targets.get(i), CodeSets.codeSetD));
            }
        }
    }

    @Override
    protected final BaseMessage getPreCommitHook() {
        return config;
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    @Override
    protected final void applyTransition(LockSet working)
            throws FacadeBaseException {
        Element[] targets = working.getEntries();
        // If the cast fails on any element, the loop stops and the elements before it have already
        // been changed.
        for (Element el : targets) {
            ((BaseEntry) el).setLocked(flagged);
        }
    }

    @Override
    protected final Privilege[] toLevels(Element[] targets) {
        return new Privilege[0];
    }

    @Override
    public final short getTypeId() {
        return 158;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readFieldLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            // config is read through ObjectSerializer and cast to ConfigMessage, so a differently
            // typed stored object fails the cast.
            switch (fieldId) {
            case -1420601579:
                config = (ConfigMessage) ObjectSerializer.readObject(buffer);
                break;
            default:
                // fields not declared here are handled by the base class
                readUnknownField(buffer, length, fieldId, level);
                break;
            }
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // fieldCount is 0 when config is null and 1 otherwise, matching the single id that
        // readFields decodes.
        byte fieldCount = 0;
        int start = writeLengthPlaceholder(buffer);
        if (config != null) {
            fieldCount = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, -1420601579);
            config.toBytes(buffer);
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, fieldCount, start, level);
        return level + 1;
    }

}
