/*
 * Tracks, per group submitter key, the key of that submitter's clearance record and loads
 * clearances through AsyncLoader with it. checkClearance loads one record and asks whether it
 * holds a key for a pending key; onAccess and refresh run collectClearances, which loads the
 * record, its certificate and its friends' folder chains and grants folder keys into the
 * submitter's NodeSharingState. Failing submitters are added to excluded, which
 * FilteredKeyIterator and the access checks read. Only the submitter map is part of the binary
 * form; readFields never touches excluded.
 */
package clearance2;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import app.group.GroupElement;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import async2.AsyncLoader;
import async2.LoadFuture;
import clearance.DecryptingVerifier;
import errors.ConnectionError;
import errors.ElementDeletedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import protocol.BaseRuntimeException;
import app.meta.api.MetaProvider;
import messaging.delivery.Delivery;
import security.clearance.ExtendedRecord;
import security.clearance.FriendEntry;
import sharing.ClearanceManager;
import sharing.NodeSharingState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Maps each group submitter to the key of that submitter's clearance record. Submitters whose
 * clearances failed to load go into excluded and are then hidden from iterator, onAccess and
 * checkClearance.
 */
public class GroupClearances extends BaseMessage implements Cloneable
{

    private HashMap<ElementKey, ElementKey> groupMap;
    // Group owners whose clearances could not be loaded
    Set<ElementKey> excluded = new HashSet<>();

    /**
     * Created lazily, and only here; since writeFields tests groupMap itself, any call going
     * through getMap, even iterator on an empty instance, makes the field be written with a count
     * of zero instead of being left out.
     */
    private synchronized HashMap<ElementKey, ElementKey> getMap()
    {
        if (groupMap == null) groupMap = new HashMap<>();
        return groupMap;
    }

    /**
     * The copy gets its own map and excluded set, so adding members to it leaves this one
     * unchanged; the keys in them are shared.
     */
    public final GroupClearances copy()
    {
        try
        {
            GroupClearances ret = (GroupClearances) super.clone();
            if ( groupMap != null )
                ret.groupMap = (HashMap<ElementKey, ElementKey>) groupMap.clone();
            ret.excluded = new HashSet<>(excluded);
            return ret;
        } catch (CloneNotSupportedException e)
        {
            throw new BaseRuntimeException(e);
        }
    }

    /**
     * Iterates the live key set, skipping submitters that are in excluded when each key is
     * reached.
     */
    public final Iterator<ElementKey> iterator()
    {
        HashMap<ElementKey, ElementKey> map = getMap();
        return new FilteredKeyIterator(this, map.keySet().iterator());
    }

    public final void put(ElementKey hash, ElementKey key2)
    {
        HashMap<ElementKey, ElementKey> map = getMap();
        map.put(hash, key2);
    }

    /**
     * False when the submitter has no mapped record key or loading yields no record; otherwise
     * true only if the record has a key for pendingKey and the submitter is not excluded. The load
     * still runs for an excluded submitter, blocks on future.get, and any load failure propagates
     * to the caller.
     */
    public final boolean checkClearance(MetaProvider agent, GroupRoom room, ElementKey submitter, ElementKey pendingKey) throws Exception
    {
        boolean ret;
        ElementKey data = getMap().get(submitter);
        ExtendedRecord record = null;
        if (data != null)
        {
            AsyncLoader loader = new AsyncLoader();
            LoadFuture future = loader.load(agent, new KeyPair(submitter, data), new OwnerResultVisitor(this, room));
            record = (ExtendedRecord) future.get();
        }
        if (record == null)
        {
            ret = false;
        } else
        {
            ret = record.keyFor(pendingKey) != null && !excluded.contains(submitter);
        }
        return ret;
    }

    /**
     * Does nothing unless the record's owner is mapped and not excluded; otherwise runs
     * collectClearances for that owner and adds it to excluded if that fails.
     */
    public final void onAccess(GroupElement record)
    {
        MetaProvider agent = record.getMetaProvider();
        GroupRoom room = record.getSessionInfo();
        ElementKey submitter = record.getOwner();
        ElementKey data = null;
        if (getMap().containsKey(submitter) && !excluded.contains(submitter))
        {
            data = getMap().get(submitter);
        }
        if (data != null)
        {
            AsyncLoader loader = new AsyncLoader();
            Delivery ownerDelivery = new OwnerResultVisitor(this, room);
            ClearanceManager manager = room.getSession().getClearanceManager();
            List<ElementKey> badUsers = new ArrayList<>();
            collectClearances(agent, loader, ownerDelivery, manager, badUsers, record.getOwner());
            excluded.addAll(badUsers);
        }
    }

    /**
     * Does nothing further without a map; otherwise walks every mapped submitter, excluded ones
     * included, and adds failures to excluded only after the loop, so exclusions don't change
     * during the pass.
     */
    public final void refresh(MetaProvider agent, GroupRoom room)
    {
        AsyncLoader loader = new AsyncLoader();
        Delivery ownerDelivery = new OwnerResultVisitor(this, room);
        if (groupMap != null)
        {
            ClearanceManager manager = room.getSession().getClearanceManager();
            List<ElementKey> badUsers = new ArrayList<>();
            Set<ElementKey> set = getMap().keySet();
            for (ElementKey submitter : set)
            {
                collectClearances(agent, loader, ownerDelivery, manager, badUsers, submitter);
            }
            for (ElementKey bad : badUsers)
            {
                excluded.add(bad);
            }
        }
    }

    /**
     * Loads the submitter's record, then its certificate element through an OwnerClearanceVisitor,
     * then each friend's folder and its parent chain. A null record adds nothing to badUsers. Once
     * a record is found the submitter counts as bad unless at least one friend's chain finishes;
     * friends failing with ConnectionError or ElementDeletedException are only logged. Any other
     * exception is logged and adds the submitter, possibly a second time after the finally block,
     * which excluded being a set absorbs.
     */
    private void collectClearances(MetaProvider agent, AsyncLoader loader, Delivery ownerDelivery, ClearanceManager manager, List<ElementKey> badUsers, ElementKey submitter)
    {
        ElementKey data = getMap().get(submitter);
        boolean success = false;
        try
        {
            ExtendedRecord record = (ExtendedRecord) loader.load(agent, new KeyPair(submitter, data), ownerDelivery).get();
            if (record != null)
            {
                NodeSharingState state = manager.nodeState(submitter);
                if (record.getCertificate() != null)
                {
                    loader.load(agent, new KeyPair(record.getCertificate().getKey()), new OwnerClearanceVisitor(this, record.getCertificate().getData())).get();
                }
                try
                {
                    ArrayList<FriendEntry> find = record.getFriends();
                    for (FriendEntry user : find)
                    {
                        try
                        {
                            ElementKey hash = user.getFolderKey();
                            EncryptedFolder folder = (EncryptedFolder) loader.load(agent, new KeyPair(submitter, hash), user).get();
                            log.debug(new StringBuilder().append((folder == null) ? null : folder.toString()).toString());

                            // The friend's folder slot is replaced before the walk, even when the
                            // folder load returned null.
                            state.replaceSlot(hash, user);
                            // Walk up through the parent folders, at most 100 levels
                            for (int i = 0; i < 100 && folder != null && !folder.getOwner().isTypeG(); i++)
                            {
                                ElementKey folderHash = folder.getParentKey();
                                // The current folder's storage key is both handed to the parent's
                                // DecryptingVerifier and granted under the parent's key.
                                SymmetricKey key = folder.getStorageStrict().getKey();
                                Delivery delivery = new DecryptingVerifier(folderHash, key);
                                LoadFuture future = loader.load(agent, new KeyPair(submitter, folderHash), delivery);
                                // The grant is recorded before future.get, so it stays even when
                                // the parent's load then throws.
                                state.grant(folderHash, new KeyPair(submitter, folderHash), folder.getOwner(), key);
                                folder = (EncryptedFolder) future.get();

                                log.debug(new StringBuilder().append((folder == null) ? null : folder.toString()).toString());
                            }
                            // Reached only when this friend's walk ends without ConnectionError or
                            // ElementDeletedException; one such friend is enough.
                            success = true;

                        } catch (ConnectionError e)
                        {
                            log.warn("A group clearance seems to have been removed : " + e.getMessage());
                        } catch (ElementDeletedException e)
                        {
                            log.warn("A folder seems to have been deleted. " + e.getMessage());
                        }
                    }
                } finally
                {
                    if (!success) badUsers.add(submitter);
                }
            }
        } catch (Exception e)
        {
            log.error("Unable to retrieve the clearances for the group : ", e);
            badUsers.add(submitter);
        }
    }

    private static final Logger log = LoggerFactory.getLogger(GroupClearances.class);

    @Override public final short getTypeId()
    {
        return 360;
    }

    @Override public final int readFields(final java.nio.ByteBuffer buffer)
    {
        int bytesRead = super.readFields(buffer);
        final byte fieldCount = buffer.get();
        for (int i = 0; i < fieldCount; i++)
        {
            final int fieldType = Serializer.readFieldType(buffer);
            final int fieldId = buffer.getInt();
            final int pos = buffer.position();
            switch (fieldId)
            {
                // Only known field; writeFields writes the same id, and excluded is never
                // serialized.
                case -2096200767:
                {
                    final int count = Serializer.readCount(buffer); groupMap = new java.util.HashMap<>(count);
                    for (int j=0; j < count; j++)
                    {
                        final ElementKey key;
                        final ElementKey value;
                        key = ElementKey.read(buffer);
                        value = ElementKey.read(buffer);
                        groupMap.put(key, value);
                    }
                    break;
                }
                default:
                    addExtraField(buffer, fieldType, fieldId, bytesRead);
            }
            readExtraField(buffer, pos, fieldType, fieldId);
        }
        return (bytesRead + 1);
    }

    static final boolean assertionsDisabled = !GroupClearances.class.desiredAssertionStatus();

    @Override public final int writeFields(final java.nio.ByteBuffer buffer)
    {
        int bytesWritten = super.writeFields(buffer);
        int lengthPos = writeLengthPlaceholder(buffer);
        final boolean present = groupMap != null;
        if (present)
        {
            int fieldPos = writeHeaderPlaceholder(buffer, -2096200767);
            final int size = groupMap.size();
            Serializer.writeCount(size, buffer);
            int remaining = size;
            for (final java.util.Map.Entry<ElementKey, ElementKey> entry : groupMap.entrySet())
            {
                final ElementKey key = entry.getKey();
                final ElementKey value = entry.getValue();
                key.write(buffer);
                value.write(buffer);
                --remaining;
            }
            // Runs only with assertions on: remaining is nonzero when the entries written differ
            // from the size written as the count.
            if (!(assertionsDisabled || remaining == 0)) throw new AssertionError();
            patchLength(buffer, fieldPos);
        }
        // Field count is 1 when groupMap is written, 0 otherwise.
        writeFieldGroup(buffer, (byte) ((present ? 1 : 0) ), lengthPos, bytesWritten);
        return (bytesWritten + 1);
    }
}
