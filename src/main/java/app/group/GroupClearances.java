/*
 * Keeps a group's clearances in two maps: clearance id to owner key, and owner key to the
 * symmetric key that opens that owner's record. putClearance fills both maps and removeClearances
 * empties them by owner. getVisibility loads every record through loadClearances and asks each one
 * whether the item has a pending key; records that never existed are pruned from the group during
 * that load. Both maps stay null until the first put, or until a read that contains them.
 */
package app.group;

import lombok.SneakyThrows;
import app.fault.FacadeBaseException;
import app.access.ElementKey;
import app.access.KeyPair;
import app.access.SharingLevel;
import app.codec2.Serializer;
import app.entity2.EncryptedFolder;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import app.serial.reader.BaseMessage;
import async2.AsyncLoader;
import async2.LoadFuture;
import game.action.RemoveClearancesTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import messaging.delivery.KeyedDelivery;
import security.clearance.ExtendedRecord;
import errors.ElementNeverExistedException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupClearances extends BaseMessage implements Cloneable {

    /**
     * Returns a fresh list of the owner keys stored as map values, not the clearance ids used as
     * map keys; it is empty when nothing was ever put or read.
     */
    public final List<ElementKey> getClearanceIds() {
        return clearanceIds != null
                ? new ArrayList<ElementKey>(clearanceIds.values())
                : Collections.<ElementKey>emptyList();
    }

    public final SymmetricKey getClearanceKey(ElementKey owner) {
        return clearanceKeys != null
                ? clearanceKeys.get(owner)
                : null;
    }

    @SneakyThrows(FacadeBaseException.class)
    private List<ExtendedRecord> loadClearances(MetaProvider metaProvider, GroupElement group) {

        // Every load is started before any result is awaited. Each request pairs the group's owner
        // with the clearance owner and is opened with that owner's key.
        AsyncLoader asyncLoader = new AsyncLoader();
        List<LoadFuture<ExtendedRecord>> loadFutures = new ArrayList<LoadFuture<ExtendedRecord>>();
        if (clearanceKeys != null) {
            for (Map.Entry<ElementKey, SymmetricKey> entry : clearanceKeys.entrySet()) {
                loadFutures.add(asyncLoader.<ExtendedRecord>load(metaProvider, new KeyPair(group.getOwner(), entry.getKey()),
                        new KeyedDelivery(entry.getValue(), entry.getKey())));
            }
        }

        List<ExtendedRecord> out = new ArrayList<ExtendedRecord>();
        List<ElementKey> removedClearances = new ArrayList<ElementKey>();
        // Failed loads are dropped from the result, so it can be shorter than clearanceKeys. A
        // record that never existed is queued for removal; any other error is only logged.
        for (LoadFuture<ExtendedRecord> future : loadFutures) {
            try {
                out.add(future.get());
            } catch (ElementNeverExistedException neverExisted) {
                logger.warn("Group clearance list need to be cleaned : " + neverExisted.getMessage());
                removedClearances.add(future.request.getElement());
            } catch (Throwable throwable) {
                logger.error("Unexpected error while retrieving a GroupClearanceList element", new Exception(throwable));
            }
        }

        // drop clearances whose elements no longer exist
        if (removedClearances.size() > 0)  {
            // The removal runs as a transaction on the group, and a FacadeBaseException it throws
            // escapes unchecked through SneakyThrows.
            new RemoveClearancesTransaction(group, removedClearances.toArray(new ElementKey[0])).execute();
        }

        return out;
    }

    /**
     * Both maps are created lazily, and the owner ties them together: putClearance(c1, r), with r
     * owned by o1, stores c1 to o1 and o1 to r's key. A later record of the same owner replaces
     * that key.
     */
    public final void putClearance(ElementKey clearanceId, ExtendedRecord record) {
        if (clearanceIds == null)
            clearanceIds = new HashMap<ElementKey, ElementKey>();
        if (clearanceKeys == null)
            clearanceKeys = new HashMap<ElementKey, SymmetricKey>();

        clearanceIds.put(clearanceId, record.getOwner());
        clearanceKeys.put(record.getOwner(), record.getCryptoKey());
    }

    /**
     * Each argument is compared with the owner values of clearanceIds, not with its keys; the
     * first clearance id that maps to it is removed, along with the key stored under that owner.
     */
    public final void removeClearances(ElementKey... clearanceIds) {
        for (ElementKey clearanceId : clearanceIds) {
            ElementKey roleId = null;
            for (ElementKey cid : this.clearanceIds.keySet()) {
                if (clearanceId.equals(this.clearanceIds.get(cid))) {
                    roleId = cid;
                    break;
                }
            }
            if (roleId != null)
                this.clearanceIds.remove(roleId);
            clearanceKeys.remove(clearanceId);
        }
    }

    /**
     * Any failure while loading, including a parent that is not a GroupElement, is logged and
     * yields PRIVATE. PRIVATE_WITH_SHARED_SUBS is returned as soon as one record has a pending key
     * for the item.
     */
    public final SharingLevel getVisibility(EncryptedFolder item) {
        try {
            List<ExtendedRecord> readOnlyClearances = loadClearances(item.getMetaProvider(), (GroupElement) item.getLinkedParent());
            for (ExtendedRecord c : readOnlyClearances) {
                if (c.hasPendingKey(item)) {
                    return SharingLevel.PRIVATE_WITH_SHARED_SUBS;
                }
            }
        } catch (Exception e) {
            logger.error("Unexpected exception. Visibility set to private.", new Exception(e));
        }
        return SharingLevel.PRIVATE;
    }

    @Override
    public final short getTypeId() {
        return 361;
    }

    /**
     * Owner key to the symmetric key that decrypts that owner's clearance record; loadClearances
     * issues its loads in this map's iteration order.
     */
    private HashMap<ElementKey, SymmetricKey> clearanceKeys;
    /**
     * Clearance id to owner key; the owner links an entry here to clearanceKeys.
     */
    private HashMap<ElementKey, ElementKey> clearanceIds;


    /**
     * Keys must match those written by writeFields. Unknown keys go to addExtraField.
     */
    @Override
    public final int readFields(ByteBuffer buffer){
        int length = super.readFields(buffer);
        // The field count is a single byte, and each field then gives its kind and int key; a map
        // absent from the buffer stays null.
        byte fieldsCount = buffer.get();
        for (int i = 0; i < fieldsCount; ++i) {
            int kind = Serializer.readFieldKind(buffer);
            int key = buffer.getInt();
            int mark = buffer.position();
            switch (key) {
                case 631443231:
                    int size2 = Serializer.readSize(buffer);
                    this.clearanceKeys = new HashMap<>(size2);
                    for (int i2 = 0; i2 < size2; ++i2) {
                        ElementKey ek2 = ElementKey.read(buffer);
                        SymmetricKey value2 = SymmetricKey.deserialize(buffer);
                        this.clearanceKeys.put(ek2, value2);
                    }
                    break;
                case 824979129:
                    int size19 = Serializer.readSize(buffer);
                    this.clearanceIds = new HashMap<>(size19);
                    for (int i19 = 0; i19 < size19; ++i19) {
                        ElementKey ek19 = ElementKey.read(buffer);
                        ElementKey value19 = ElementKey.read(buffer);
                        this.clearanceIds.put(ek19, value19);
                    }
                    break;
                default:
                    this.addExtraField(buffer, kind, key, length);
            }
            // readExtraField receives the position just after the key, for known and unknown
            // fields alike.
            this.readExtraField(buffer, mark, kind, key);
        }
        return length + 1;
    }


    @Override
    public final int writeFields(ByteBuffer buffer){
        int length = super.writeFields(buffer);
        byte fieldCount = 0;
        // writeFieldGroup later fills this placeholder with the count. Each map is written only
        // when non-null, so the count is 0, 1 or 2.
        int fieldsLimit = this.writeLengthPlaceholder(buffer);
        if (null != this.clearanceKeys) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, 631443231);
            int size16 = this.clearanceKeys.size();
            Serializer.writeSize(size16, buffer);
            for (Map.Entry<ElementKey, SymmetricKey> entry : this.clearanceKeys.entrySet()) {
                ElementKey ek16 = entry.getKey();
                SymmetricKey value16 = entry.getValue();
                ek16.write(buffer);
                value16.writeTo(buffer);
                --size16;
            }
            assert size16 == 0;
            this.patchLength(buffer, limit);
        }
        if (null != this.clearanceIds) {
            ++fieldCount;
            int limit = this.writeHeaderPlaceholder(buffer, 824979129);
            int size17 = this.clearanceIds.size();
            Serializer.writeSize(size17, buffer);
            for (Map.Entry<ElementKey, ElementKey> entry : this.clearanceIds.entrySet()) {
                ElementKey ek17 = entry.getKey();
                ElementKey value17 = entry.getValue();
                ek17.write(buffer);
                value17.write(buffer);
                --size17;
            }
            assert size17 == 0;
            this.patchLength(buffer, limit);
        }
        this.writeFieldGroup(buffer, fieldCount, fieldsLimit, length);
        return length + 1;
    }

    private static final Logger logger = LoggerFactory.getLogger(GroupClearances.class);
}
