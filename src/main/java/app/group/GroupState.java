package app.group;

import app.access.ElementKey;
import app.domain.DomainApplication;
import app.entity.Element;
import app.keyset.KeyBytes;
import app.keyset.KeyRecord;
import app.keyset.MemberRecord;
import events2.ElementEvent;
import app.protocol.CryptoException;
import app.security.SymmetricKey;
import app.codec2.Serializer;
import app.serial.reader.BaseMessage;
import clearance2.GroupRoom;
import errors.ConnectionError;
import lombok.SneakyThrows;
import protocol.SilentRuntimeException;
import sync.VersionedElement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Membership state of a group: the key records of open and closed membership,
 * the members using each of them, the roles keyed by key record id and the role
 * decrypted for the current user.
 */
@Deprecated
public class GroupState extends Element {
    
    /** Version number written with the state. */
    private int stateVersion;

    /** Key records of closed membership, by epoch. */
    private HashMap<Integer,KeyRecord> groupsById;

    /** Key used to unwrap the open membership key record. */
    private SymmetricKey cipher;

    /** The key record of open membership. */
    private KeyRecord openGroup;

    /** When set, a failed key lookup falls back to open membership. */
    private boolean flag;

    /** Member ids carried along with the state. */
    private ElementKey[] members;

    /** Members that use the open membership key record. */
    private ArrayList<ElementKey> memberList;

    /** Closed membership epoch of each member. */
    private HashMap <ElementKey, Integer> memberIndex;

    /** Member entries, each resolving to a member id and an epoch. */
    private KeyBytes[] ranges;

    /** Roles keyed by the id of their key record. */
    private HashMap<ElementKey, Role> peerStates;

    /** The role decrypted for the current user. */
    private Role currentPeer;

    /** The single leader id. */
    private ElementKey leader;

    /** Key id of the target role. */
    private ElementKey target;

    /** The current role's legacy key, which reads the member entries' ids. */
    private SymmetricKey context;

    /**
     * Key records and roles are copied one by one; the member list and member index are cloned
     * shallowly, so their keys are shared with this state. Fields not reassigned here keep what
     * super.copy() gave them.
     */
    @Override
    public final VersionedElement copy() {
        GroupState f = (GroupState) super.copy();

        f.openGroup = openGroup == null ? null : openGroup.copy();
        f.memberList = memberList == null ? null : (ArrayList<ElementKey>) memberList.clone();
        if (groupsById != null) {
            f.groupsById = new HashMap<>(groupsById.size());
            for (Map.Entry<Integer, KeyRecord> e :groupsById.entrySet())
                f.groupsById.put(e.getKey(), e.getValue().copy());
        }

        if (memberIndex != null){
            f.memberIndex = (HashMap<ElementKey, Integer>) memberIndex.clone();
        }
        if (ranges != null){
            // Array clone is shallow: the copy shares the same KeyBytes entries.
            f.ranges = ranges.clone();
        }
        if (peerStates != null){
            f.peerStates = new HashMap<>(peerStates.size());
            for(Map.Entry<ElementKey, Role> e : peerStates.entrySet()){
                f.peerStates.put(e.getKey(), e.getValue().copyRole());
            }
        }
        f.currentPeer = currentPeer != null ? currentPeer.copyRole() : null ;

        return f;
    }

    @Override
    public final Collection getAllKeys() {
        return null;
    }

    /**
     * Returns the peer state for the given hash id.
     * Returns null if no peer exists for the given hash id.
     *
     * @param h the hash id of the role to find
     * @return the role with the given hash id, or null if no such role was found
     */
    public final Role getPeer(ElementKey h){
        // Requires the peer states to have been read; without them this throws
        // NullPointerException.
        return peerStates.get(h);
    }

    /** Answers if this Membership has been flagged or not. */
    public final boolean isFlagged(){
        return flag;
    }

    @Override
    public final ElementKey getNodeKey() {
        return getSession().nodeKey();
    }

    @Override
    public final ElementKey getSelfKey() {
        return getSession().getSelfKey();
    }

    /**
     * Checks if the current peer is already set to the target.
     *
     * @return true if the current peer state is set to the target
     */
    public final boolean isTargetCurrent(){
        // False when there is no current role, and when target is null.
        return currentPeer != null && currentPeer.elementKey.equals(target);
    }

    /**
     * May return null.
     *
     * @return the peer state corresponding to the target
     */
    public final Role getTargetPeer(){
        // Null when target is null or has no role in peerStates.
        return peerStates.get(target);
    }

    /**
     * Clears the current role so that another role can be found.
     */
    public final void clearCurrentPeer(){
        // The next requireCurrentPeer call assigns a role again from the session.
        currentPeer = null;
    }

    /**
     * Gets the members of the member index and of the member entries.
     * @return a Collection of ElementKey
     */
    private Collection<ElementKey> collectMembers(){
        // A member found in both the index and the entries is listed twice.
        Collection<ElementKey> v = new ArrayList<>();
        if(memberIndex != null){
            v.addAll(memberIndex.keySet());
        }
        if(ranges != null){
            for(KeyBytes e : ranges){
                v.add(e.resolveId(context));
            }
        }
        return v;
    }

    /**
     * Takes the key that reads the member entries, once a role is decrypted.
     */
    private void findGroup(SymmetricKey partyKey){
        context = partyKey;
    }

    /**
     * Returns the key record used by the given member.
     *
     * @param u the id of a member
     * @return the open key record if the member is in the member list, else the closed
     *  key record of the member's epoch, or null if none was found
     */
    public final KeyRecord findGroup(ElementKey u){
        // Lookup order: member list (open record), then member index, then the first matching
        // member entry. -1 marks not found, so an index epoch of -1 also yields null. Example: a
        // member indexed at epoch 3 gets groupsById.get(3), or null if that epoch has no record.
        if (memberList != null && (memberList.contains(u))) {
            return openGroup;
        }
        int e = -1;
        Integer index;
        if (memberIndex != null && (index = memberIndex.get(u)) != null) {
            e = index;
        } else if (ranges != null) {
            for (KeyBytes em : ranges) {
                if (em.resolveId(context).equals(u)) {
                    e = em.getVersion();
                    break;
                }
            }
        }
        return e == -1 ? null : groupsById.get(e);
    }

    /**
     * Gets the current role, assigning it from the session first if it is not set yet.
     * @return the current role
     */
    public final Role requireCurrentPeer(){
       // getSessionInfo() must return a GroupRoom, as assignFrom casts it. The assert only checks
       // when assertions are enabled.
       if(currentPeer == null){
          assignFrom(getSessionInfo());
          assert currentPeer != null : getOwner();
       }
       return currentPeer;
    }

    /**
     * Get all the members this state references: those of the member index and the
     * member entries, plus the members of the member list if there is one.
     * @return Collection of ElementKey of all members
     */
    public final Collection<ElementKey> getAllMembers(){
        Collection<ElementKey> v;
        // Members of the member list are appended after the others; duplicates across the sources
        // are kept.
        if (memberList == null) {
            v = collectMembers();
        } else {
            v = collectMembers();
            v.addAll(memberList);
        }
        return v;
    }

    /**
     * Gets the leader id
     * @return the leader id
     */
    public final ElementKey getLeaderId(){
        return leader;
    }

    /**
     * Gets the peer states.
     * @return the peer states contained with this state
     */
    public final HashMap<ElementKey, Role> getPeerStates() {
        // Returns the live map, so changes made by the caller change this state.
        return peerStates;
    }

    @Override
    public final ElementEvent getDefaultHandler(){
        return new ElementEvent(this, null, app.access.ElementEvent.GENERAL);
    }

    @Override
    public final void copyIfNotDecrypted(Element other) throws ConnectionError {
        // Always refuses: the role is never carried over from an earlier copy, since it may have
        // changed.
        throw new ConnectionError("Dont unlock with previous, our role might have changed", this);
    }

    @Override
    public final void assignFrom(Element other){
        // other must be a GroupRoom. With no legacy entry for this id, open membership is used,
        // which throws for a group without an open key record.
        GroupRoom mt = (GroupRoom) other;
        MemberRecord state =  mt.getLegacyEntry(getOwner());
        if (state == null){
            fallBackToOpenGroup();
            return;
        }
        setKey(state);
    }

    @Override
    public final void validate() {
        assert DomainApplication.hasInstance();
    }

    @Override
    protected final void initialize() {
        throw new SilentRuntimeException();
    }

    /**
     * Decrypts the role for the given member record. If that fails and the flag is set,
     * the open membership role is used instead.
     *
     * @param state the member record, or null for open membership
     */
     @SneakyThrows
     public final void setKey(MemberRecord state) {
         // Breaking out of level skips all work when the current role already uses the chosen key
         // record; breaking out of packet leaves after a successful decrypt. A null record or
         // epoch -1 selects open membership.
         level:{
             KeyRecord lg;
             try {
                 packet:{
                     if (state == null || state.getEpoch() == -1) {
                         if(this.openGroup == null){
                             throw new ConnectionError("Open Membership does not exist for group " + this.getOwner(), this);
                         }
                         lg = this.openGroup;
                     } else {
                         // An epoch with no closed key record fails here and, like every
                         // ConnectionError in this block, reaches the fallback below.
                         lg = groupsById.get(state.getEpoch());
                         if (lg == null) {
                             throw new ConnectionError(this);
                         }
                     }
                     if(currentPeer != null){
                         if(lg.getKeyId().equals(currentPeer.elementKey)){ // no need to recompute if we have it
                             break level;
                         }
                     }
                     try {
                         // currentPeer is assigned only after unwrapping, applying and sharing all
                         // succeed, so an earlier failure leaves the previous role in place unless
                         // the fallback replaces it.
                         SymmetricKey plaintextKey = lg.unwrap(state == null ? cipher : state.getKey());
                         final Role n = peerStates.get(lg.getKeyId());
                         try {
                             n.decryptWithKey(plaintextKey);
                         } catch (ConnectionError e) {
                             throw new ConnectionError(this, e);
                         }
                         findGroup(n.getLegacyKey());

                         // An admin role shares keys with every role in peerStates, its own
                         // included.
                         if (n.isGroupAdmin()) {
                             try {
                                 n.shareKeysWith(peerStates.values());
                             } catch (ConnectionError e) {
                                 throw new ConnectionError(this, e);
                             }
                         }

                         assert isDecrypted();

                         currentPeer = n;
                         break packet;
                     } catch (CryptoException ex) {
                         throw new ConnectionError(this, ex);
                     }
                 }
             } catch (ConnectionError e) {
                 // With the flag set, any ConnectionError above falls back to open membership;
                 // otherwise it is rethrown, and @SneakyThrows lets the checked exception escape
                 // without a throws clause.
                 if (flag){
                     fallBackToOpenGroup();
                 } else {
                     throw e;
                 }
             }
         }

         assert isDecrypted();

     }

    @SneakyThrows
    private void fallBackToOpenGroup(){
        // Only a group with an open key record can fall back; any other is treated as private.
        if (!isRootElement()) {
            throw new ConnectionError("This is a private group. Only members can see its contents.", this);
        }
        try {
            // currentPeer is set before the key is applied, so a failure below leaves it on the
            // open membership role without that key.
            currentPeer = peerStates.get(openGroup.getKeyId());
            currentPeer.decryptWithKey(openGroup.unwrap(cipher));
            findGroup(currentPeer.getLegacyKey());
        } catch (CryptoException e) {
            throw new ConnectionError(this, e);
        }
    }

    @Override
    public final boolean isRootElement() {
        return this.openGroup != null;
    }

    public final ElementKey getSelfIdKey(){
        return getOwner();
    }

    /**
     * Hands the current role to the given GroupElement.
     *
     * @param f  a GroupElement
     * @throws ConnectionError
     */
    @Override
    public final void deliver(Element f) throws ConnectionError {
        final GroupElement s = (GroupElement) f;
        // Hands over null if no role has been set yet.
        s.createCacheRequest(currentPeer);
    }

    /**
     * Constructs a new empty state.
     */
    public GroupState(){
        super();
    }

    @Override
    public final short getTypeId() {
        return 63;
    }

    @Override
    public final int readFields(ByteBuffer in) {
        // Layout: one count byte, then per field a type, an int code and the value. The count is a
        // signed byte, so a stored count above 127 reads as negative and no field is read; a later
        // copy of a field overwrites an earlier one.
        int startOffset = super.readFields(in);
        byte delegateImplCount = in.get();
        for(int i = 0; i < delegateImplCount; ++i){
            int fieldType = Serializer.readFieldType(in);
            int fieldCode = in.getInt();
            int endPosition = in.position();
            switch (fieldCode) {
                default:{
                    // Unknown codes are kept as extra fields rather than failing the read.
                    addExtraField(in, fieldType, fieldCode, startOffset);
                    break;
                }
                case 1037009174: { //Version
                    this.stateVersion = Serializer.readInt(in);
                    break;
                }
                case 1925690816: { //Open Membership Key Record
                    this.openGroup = KeyRecord.read(in);
                    break;
                }
                case 1402172253: { // Closed Key Records
                    int sz = Serializer.readLength(in);
                    this.groupsById = new HashMap<>(sz);
                    for (int v = 0; v < sz; ++v) {
                        Integer u = Serializer.readInteger(in);
                        KeyRecord lg = KeyRecord.read(in);
                        this.groupsById.put(u,lg);
                    }
                    break;
                }
                case 377002111: { //Cipher
                    this.cipher = SymmetricKey.deserialize(in);
                    break;
                }
                case 752055151: { //Member List
                    int sz = Serializer.readLength(in);
                    this.memberList = new ArrayList<>(sz);
                    for(int v = 0; v < sz; ++v) {
                        ElementKey q  = ElementKey.read(in);
                        this.memberList.add(q);
                    }
                    break;
                }
                case 717357833: { //Member Index
                    int sz = Serializer.readLength(in);
                    this.memberIndex = new HashMap<>(sz);
                    for(int v = 0; v < sz; ++v) {
                        ElementKey q  = ElementKey.read(in);
                        Integer w = Serializer.readInteger(in);
                        this.memberIndex.put(q, w);
                    }
                    break;
                }
                case 763256393:{ // Member Ranges
                    int sz = Serializer.readLength(in);
                    this.ranges = new KeyBytes[sz];
                    for (int v = 0; v < sz; ++v) {
                        KeyBytes me = KeyBytes.read(in);
                        this.ranges[v] = me;
                    }
                    break;
                }
                case 3417674:{ // Flag
                    this.flag = Serializer.readBoolean(in);
                    break;
                }
                case -1058799521:{ //Peer States
                    int sz = Serializer.readLength(in);
                    this.peerStates = new HashMap<>(sz);
                    // Counts down instead of indexing; reads exactly sz entries, like the other
                    // loops.
                    while (sz != 0) {
                        ElementKey h = ElementKey.read(in);
                        Role s = (Role) BaseMessage.deserialize(in);
                        this.peerStates.put(h,s);
                        --sz;
                    }
                    break;
                }
                case -437009833:{
                    this.leader = ElementKey.read(in);
                    break;
                }
                case 21805157:{
                    this.target = ElementKey.read(in);
                    break;
                }
                case 1255708486:{
                    int sz = Serializer.readLength(in);
                    this.members = new ElementKey[sz];
                    for (int u = 0;u < sz;u = u + 1) {
                        ElementKey q = ElementKey.read(in);
                        this.members[u] = q;
                    }
                    break;
                }
            }
            // Runs after every field, known or not, with the position just after its code.
            readExtraField(in, endPosition, fieldType, fieldCode);
        }
        return startOffset + 1;
    }

    @Override
    public final int computeLength(ByteBuffer out, ByteBuffer extra) {
        // Every field goes to out except the member index, which goes to extra with its own count.
        // Version and flag are always written; the rest only when non-null. The order differs from
        // the reader's, which dispatches by code.
        int startOffset = super.computeLength(out, extra);
        int fieldStartDelegate = writeLengthPlaceholder(out);
        int fieldStartLengthChange = writeLengthPlaceholder(extra);
        byte fieldsWritten = 0;
        byte fieldsWritten2 = 0;
        if (peerStates != null) {
            ++fieldsWritten;
            // Each value is written after a header placeholder that is patched afterwards, so the
            // stored length covers the whole value.
            int delegateImplPointer = this.writeHeaderPlaceholder(out, -1058799521);
            Set<Map.Entry<ElementKey, Role>> entries = peerStates.entrySet();
            int entriesLeft = peerStates.size();
            Serializer.writeLength(entriesLeft, out);
            for(Map.Entry<ElementKey, Role> kv : entries) {
                ElementKey hash = kv.getKey();
                Role state = kv.getValue();
                hash.write(out);
                state.toBytes(out);
                entriesLeft--;
            }
            // Checks that iteration wrote exactly the count stated up front.
            assert(entriesLeft == 0);
            this.patchLength(out, delegateImplPointer);
        }
        if (this.members != null){
            ++fieldsWritten;
            int groupHeader = this.writeHeaderPlaceholder(out, 1255708486);
            Serializer.writeLength(this.members.length, out);
            for(ElementKey k : this.members){
                k.write(out);
            }
            this.patchLength(out, groupHeader);
        }
        if(this.target != null){
            ++fieldsWritten;
            int targetHeader = this.writeHeaderPlaceholder(out, 21805157);
            this.target.write(out);
            this.patchLength(out, targetHeader);
        }
        if(this.leader != null){
            ++fieldsWritten;
            int leaderHeader = this.writeHeaderPlaceholder(out, -437009833);
            this.leader.write(out);
            this.patchLength(out, leaderHeader);
        }
        if(groupsById != null){
            ++fieldsWritten;
            int closedHeader = this.writeHeaderPlaceholder(out, 1402172253);
            int u = groupsById.size();
            Serializer.writeLength(u, out);
            Set<Map.Entry<Integer, KeyRecord>> se = groupsById.entrySet();
            for(Map.Entry<Integer, KeyRecord> mme : se) {
                Integer id = mme.getKey();
                KeyRecord groups = mme.getValue();
                Serializer.writeInt(id.intValue(), out);
                groups.write(out);
                u = u - 1;
            }
            assert(u == 0);
            this.patchLength(out, closedHeader);
        }
        ++fieldsWritten;
        int versionHeader = this.writeHeaderPlaceholder(out, 1037009174);
        Serializer.writeInt(stateVersion, out);
        this.patchLength(out, versionHeader);
        if (memberIndex != null) {
            ++fieldsWritten2;
            int memberIndexHeader = this.writeHeaderPlaceholder(extra, 717357833);
            Set<Map.Entry<ElementKey, Integer>> entries = memberIndex.entrySet();
            int entriesLeft = memberIndex.size();
            Serializer.writeLength(entriesLeft, extra);
            for(Map.Entry<ElementKey, Integer> kv : entries) {
                ElementKey key = kv.getKey();
                Integer value = kv.getValue();
                key.write(extra);
                Serializer.writeInt(value.intValue(), extra);
                entriesLeft--;
            }
            assert(entriesLeft == 0);
            this.patchLength(extra, memberIndexHeader);
        }
        if (ranges != null){
            // Written to out, unlike the member index just above.
            ++fieldsWritten;
            int rangeHeader = this.writeHeaderPlaceholder(out, 763256393);
            Serializer.writeLength(ranges.length, out);
            for (KeyBytes kb : ranges){
                kb.writeTo(out);
            }
            this.patchLength(out, rangeHeader);
        }

        ++fieldsWritten;
        int membershipFlagIndex = this.writeHeaderPlaceholder(out, 3417674);
        Serializer.writeBoolean(flag, out);
        this.patchLength(out, membershipFlagIndex);
        if (memberList != null) {
            ++fieldsWritten;
            int memberHeader = this.writeHeaderPlaceholder(out, 752055151);
            int entriesLeft = memberList.size();
            Serializer.writeLength(entriesLeft, out);
            for(ElementKey id : memberList) {
                id.write(out);
                entriesLeft--;
            }
            assert(entriesLeft == 0);
            this.patchLength(out, memberHeader);
        }
        if (openGroup != null) {
            ++fieldsWritten;
            int openHeader = this.writeHeaderPlaceholder(out, 1925690816);
            openGroup.write(out);
            this.patchLength(out, openHeader);
        }
        if(this.cipher != null){
            ++fieldsWritten;
            int cipherHeader = this.writeHeaderPlaceholder(out, 377002111);
            this.cipher.writeTo(out);
            this.patchLength(out, cipherHeader);
        }
        // Each buffer gets its own field count: fieldsWritten for out, fieldsWritten2 for extra.
        this.writeFieldGroup(out, fieldsWritten, fieldStartDelegate, startOffset);
        this.writeField(extra, fieldsWritten2, fieldStartLengthChange, startOffset);
        return startOffset + 1;
    }
}
