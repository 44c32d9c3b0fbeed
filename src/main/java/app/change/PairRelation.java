/*
 * A serializable pending relation between two nodes. It holds a state and an optional neighbor for
 * each node, kept parallel to the nodes array, plus an owner, a name, a tag and a version. Most
 * predicates take one of the two nodes and compare its state with the other node's state, and
 * PairManager tests them in a fixed order to classify each update. Equality and hashing go through
 * PairKey, so only the unordered pair counts, while sameAs also compares states and neighbors.
 */
package app.change;

import app.access.ElementKey;

import support.Equality;

import app.codec2.Serializer;

import protocol.BaseRuntimeException;

import app.serial.reader.BaseMessage;

import sys.ArrayUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Pending relation between two nodes, with the state and a neighbor node for each of them.
 * Equals is overridden to compare only the normalized pair of nodes.
 */
public class PairRelation extends BaseMessage implements Cloneable {

    /**
     * Read by isNotBlocked and by PairManager's check for connected-pending relations.
     */
    private ElementKey ownerId;
    /** The two peer nodes. */
    private ElementKey[] nodes;
    private ElementKey firstNeighbor;
    private ElementKey secondNeighbor;
    /**
     * states[i] is the state of nodes[i], and it is looked up through the index of a node in
     * nodes.
     */
    private PairStatus[] states;
    private String name;
    private String tag;
    /**
     * Always written, even when it is zero.
     */
    private long version;

    @Override
    public Object clone() {
        // The node and state arrays are copied so that the clone's arrays are separate; the keys
        // and neighbors themselves are shared.
        return deepCopy();
    }

    public final ElementKey getOwnerId() {
        return ownerId;
    }

    /** Returns the first node of type C, or null if there is none. */
    public final ElementKey getResultNode() {
        // With nodes[0] not type C and nodes[1] type C, the result is nodes[1]; if neither is type
        // C, it is null.
        return nodes[0].isTypeC() ? nodes[0] : nodes[1].isTypeC() ? nodes[1] : null;
    }

    /** True if the node opposite to the given one has declined. */
    public final boolean isDeclinedBy(ElementKey from) {
        // For from = nodes[0], this tests whether states[1] is DECLINES.
        return getState(getOtherNode(from)) == PairStatus.DECLINES;
    }

    /**
     * True if the given node wants the relation and the other node
     * wants it, is connected or has confirmed.
     */
    public final boolean isWantsAndPeerAccepted(ElementKey me) {
        PairStatus state1 = getState(me);
        PairStatus state2 = getState(getOtherNode(me));
        // For example, WANTS on the given node with CONNECTED on the other is true, while
        // CONFIRMED on the given node is false.
        return (state1 == PairStatus.WANTS) && state2.isWantsOrConfirmed();
    }

    /** True if one of the neighbors has the type byte 72. */
    public final boolean hasType72Neighbor() {
        return
            firstNeighbor != null && firstNeighbor.matchesType((byte) 72) ||
            secondNeighbor != null && secondNeighbor.matchesType((byte) 72);
    }

    public final boolean isConnectedPending(ElementKey me) {
        PairStatus state1 = getState(me);
        PairStatus state2 = getState(getOtherNode(me));
        // The given node must be CONNECTED, the other node WANTS, CONNECTED or CONFIRMED, and
        // isNotBlocked must be false, which requires an owner to be set.
        return state1 == PairStatus.CONNECTED && state2.isWantsOrConfirmed() && !isNotBlocked(me);
    }

    /**
     * Always true when no owner is set. For a node that is not type C, it is false only when that
     * node is the owner. For a type C node, it is false unless the other node is the owner.
     */
    private boolean isNotBlocked(ElementKey me) {
        boolean notBlocked = true;
        if (ownerId != null) {
            if (me.isTypeC()) {
                // For example, with owner X and a type C node whose other node is X, notBlocked
                // stays true, so isConnectedPending returns false.
                if (!ownerId.equals(this.getOtherNode(me))) notBlocked = false;
            } else {
                if (ownerId.equals(me)) notBlocked = false;
            }
        }
        return notBlocked;
    }

    /**
     * Has the given node accepted while the other node is still undecided?
     */
    public final boolean isUndecidedAfterAccept(ElementKey me) {
        PairStatus state1 = getState(me);
        PairStatus state2 = getState(getOtherNode(me));
        // The given node must be WANTS, CONNECTED or CONFIRMED, and the other node must be
        // UNDECIDED.
        return state2 == PairStatus.UNDECIDED & state1.isWantsOrConfirmed();
    }


    public final boolean isConfirmedWith(ElementKey otherNode) {
        PairStatus state1 = getState(otherNode);
        PairStatus state2 = getState(getOtherNode(otherNode));
        // The given node's own state must be CONFIRMED and the other node's state must be WANTS,
        // CONNECTED or CONFIRMED.
        return state1 == PairStatus.CONFIRMED & (state2.isWantsOrConfirmed());
    }

    /**
     * True if the given node has not decided yet.
     */
    public final boolean isUndecided(ElementKey me) {
        return getState(me) == PairStatus.UNDECIDED;
    }

    /**
     * Resolve "me".
     * @return "me" if it is one of the two nodes, otherwise the result node.
     */
    public final ElementKey resolveNextHop(ElementKey me) {
        ElementKey next;
        // If me is not one of the two nodes, the result node is returned instead, which can be
        // null.
        if (ArrayUtils.indexOfElement(nodes, me) < 0) {
            next = getResultNode();
        }
        else
            next = me;
        return next;
    }

    public final boolean isFullyConfirmed() {
        return states[0] == PairStatus.CONFIRMED && states[1] == PairStatus.CONFIRMED;
    }

    public final boolean containsNode(ElementKey me) {
        return ArrayUtils.containsElement(nodes, me);
    }

    private PairStatus getState(ElementKey otherNode) {
        // The key must be one of the two nodes; callers pass either a node they already hold or
        // one returned by getOtherNode.
        int idx = ArrayUtils.indexOfElement(nodes, otherNode);
        return states[idx];
    }

    public final ElementKey getNeighborOf(ElementKey me) {
        // Any key other than nodes[0] yields secondNeighbor, including a key that is not in nodes.
        return ArrayUtils.indexOfElement(nodes, me) == 0 ? firstNeighbor : secondNeighbor;
    }

    public final ElementKey getFirstNode() {
        return nodes[0];
    }

    public final ElementKey getSecondNode() {
        return nodes[1];
    }

    public final boolean isBothUndecidedOrDeclined() {
        return states[0].isUndecidedOrDeclined() & states[1].isUndecidedOrDeclined();
    }

    /** If "me" is either node[0] or node[1] then return the other node. */
    public final ElementKey getOtherNode(ElementKey me) {
        int idx = ArrayUtils.indexOfElement(nodes, me);
        // When assertions are disabled, a key that is not in nodes gives index -1 and returns
        // nodes[0].
        assert idx >= 0;
        return idx == 0 ? nodes[1] : nodes[0];
    }

    private PairRelation deepCopy() {
        PairRelation clone = null;
        try
        {
            // This is a shallow copy; only the two arrays are replaced below.
            clone = (PairRelation) super.clone();
            clone.nodes = nodes.clone();
            clone.states = states.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The checked exception is wrapped in an unchecked one.
            throw new BaseRuntimeException(e);
        }
        return clone;
    }

    @Override
    public String toString() {
        return nodes[0] + ": " + states[0] + ", "
                + firstNeighbor + " <-> "
                + nodes[1] + ": " + states[1] + ", "
                + secondNeighbor;
    }

    public final boolean sameAs(PairRelation other) {
        boolean unchanged = false;
        // The pair must match first. States and neighbors are then looked up by key in each
        // relation, so (a, b) and (b, a) with the same per-node data count as unchanged.
        if (other != null && this.equals(other)) {
            unchanged = true;
            for (ElementKey node : nodes) {
                if (this.getState(node) != other.getState(node) ||
                    !Equality.equal(this.getNeighborOf(node), other.getNeighborOf(node))) {
                    unchanged = false;
                    break;
                }
            }
        }
        return unchanged;
    }

    /** Equality uses the key fields only: node[0], node[1]. */
    @Override
    public boolean equals(Object obj) {
        // Order-independent: a relation with the nodes (a, b) equals one with (b, a), whatever
        // their states.
        return new PairKey(this)
                .equals(new PairKey((PairRelation)obj));
    }

    @Override
    public int hashCode() {
        return new PairKey(this).hashCode();
    }

    @Override
    public final short getTypeId() {
        return 308;
    }

    @Override
    public final int readFields(ByteBuffer buffer) {
        // Fields are read as length, id and body; ids other than the known ones go to
        // addExtraField.
        int level = super.readFields(buffer);
        byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++) {
            int length = Serializer.readLength(buffer);
            int fieldId = buffer.getInt();
            int position = buffer.position();
            switch (fieldId) {
                case -600094315: {
                    // Validated before the array is allocated, so a corrupt count cannot size a
                    // huge array.
                    int count = readElementCount(buffer);
                    nodes = new ElementKey[count];
                    for (int j = 0; j < count; j++) {
                        ElementKey node = ElementKey.read(buffer);
                        nodes[j] = node;
                    }
                    break;
                }
                case -248987089:
                    ownerId = ElementKey.read(buffer);
                    break;
                case 3360976:
                    this.name = Serializer.readString(buffer);
                    break;
                case 3360977:
                    tag = Serializer.readString(buffer);
                    break;
                case 109321859:
                    firstNeighbor = ElementKey.read(buffer);
                    break;
                case 109321860:
                    secondNeighbor = ElementKey.read(buffer);
                    break;
                case 109757589: {
                    int count = readElementCount(buffer);
                    states = new PairStatus[count];
                    for (int j = 0; j < count; j++) {
                        PairStatus state = PairStatus.read(buffer);
                        states[j] = state;
                    }
                    break;
                }
                case 1225963984:
                    this.version = Serializer.readLong(buffer);
                    break;
                default:
                    addExtraField(buffer, length, fieldId, level);
                    break;
            }
            readExtraField(buffer, position, length, fieldId);
        }
        return level + 1;
    }

    /** Reads an element count; every element takes at least one byte of the buffer. */
    private static int readElementCount(ByteBuffer buffer) {
        int count = Serializer.readSize(buffer);
        // For example, a count of 5 with 3 bytes remaining throws BufferUnderflowException, and so
        // does a negative count.
        if (count < 0 || count > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return count;
    }

    @Override
    public final int writeFields(ByteBuffer buffer) {
        int level = super.writeFields(buffer);
        // The version is always written, so the count is at least 1; a relation with nodes and
        // states but no owner, name, tag or neighbors gives 3.
        int start = writeLengthPlaceholder(buffer);
        int count;
        if (this.nodes != null) {
            count = 1;
            int fieldStart = writeHeaderPlaceholder(buffer, -600094315);
            Serializer.writeSize(this.nodes.length, buffer);
            for (ElementKey node : this.nodes) {
                node.write(buffer);
            }
            patchLength(buffer, fieldStart);
        } else {
            count = 0;
        }
        if (this.ownerId != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, -248987089);
            this.ownerId.write(buffer);
            patchLength(buffer, fieldStart);
        }
        count++;
        int versionStart = writeHeaderPlaceholder(buffer, 1225963984);
        Serializer.writeLong(version, buffer);
        patchLength(buffer, versionStart);
        if (this.name != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 3360976);
            Serializer.writeString(this.name, buffer);
            patchLength(buffer, fieldStart);
        }
        if (tag != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 3360977);
            Serializer.writeString(tag, buffer);
            patchLength(buffer, fieldStart);
        }
        if (firstNeighbor != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 109321859);
            firstNeighbor.write(buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.secondNeighbor != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 109321860);
            this.secondNeighbor.write(buffer);
            patchLength(buffer, fieldStart);
        }
        if (this.states != null) {
            count++;
            int fieldStart = writeHeaderPlaceholder(buffer, 109757589);
            Serializer.writeSize(this.states.length, buffer);
            for (PairStatus state : this.states) {
                state.write(buffer);
            }
            patchLength(buffer, fieldStart);
        }
        writeFieldGroup(buffer, (byte) count, start, level);
        return level + 1;
    }

}
