/*
 * Holds an ordered array of grants, KeyedEntry values addressed by index, and a CacheMap of
 * KeyGrant entries keyed by each entry's public key, with a versioned binary form written by write
 * and read by read. Every method that changes state assigns its field a value built from a fresh
 * array or map instead of editing the current one, so collections already returned by getKeys or
 * getEntries keep reading the map they came from. Grant positions are what removeGrant reports to
 * each KeyGrant through clearIndex.
 */
package clearance2;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.change.NodeLink;
import app.change.PairInvite;
import app.change.PairStatus;
import app.keys.KeyGrant;
import app.security.SymmetricKey;
import collections.CacheMap;
import protocol.BaseRuntimeException;
import security.clearance.ProxyRecord;
import sys.ArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class ClearanceSet implements Cloneable
{
    public Object clone()
    {
        return copy();
    }


    private KeyedEntry[] grants;
    private CacheMap<ElementKey, KeyGrant> entries;

    /**
     * Starts with the given grant at index 0 and no entries.
     */
    public ClearanceSet(KeyedEntry grant)
    {
        entries = new CacheMap<>();
        grants = new KeyedEntry[]{grant};
    }

    /**
     * Reads the layout write produces: version byte, int grant count and grants, int entry count
     * and KeyGrants, each KeyGrant keyed by its own public key. The version is checked only when
     * assertions are enabled.
     */
    private ClearanceSet(ByteBuffer buffer)
    {
        // format version
        byte v = buffer.get();
        assert v == 1;
        grants = new KeyedEntry[buffer.getInt()];
        for (int i = 0; i < grants.length; i++)
        {
            grants[i] = KeyedEntry.read(buffer);
        }
        int s = buffer.getInt();
        entries = new CacheMap<>(s);
        for (int i = 0; i < s; i++)
        {
            KeyGrant grant = KeyGrant.readFrom(buffer);
            entries.put(grant.getPublicKey(), grant);
        }
    }

    /**
     * Returns the grants in index order followed by each entry's role key in map iteration order;
     * for example two grants and three entries give five elements, the role keys at positions 2 to
     * 4.
     */
    public final KeyedEntry[] getGrants()
    {
        Map<ElementKey, KeyGrant> map = entries;
        KeyedEntry[] ret = new KeyedEntry[map.size() + grants.length];
        System.arraycopy(grants, 0, ret, 0, grants.length);
        int i = grants.length;
        for (KeyGrant entry : map.values())
        {
            ret[i++] = entry.getRoleKey();
        }
        return ret;
    }

    public final int grantCount()
    {
        return grants.length;
    }

    private int indexOf(ElementKey hash)
    {
        for (int i = 0; i < grants.length; i++)
            if (grants[i].getKey().equals(hash))
                return i;
        return -1;
    }

    public final KeyedEntry getGrant(int index)
    {
        return grants[index];
    }

    /**
     * Returns the highest index of the new array, for example 3 when three grants were held
     * before.
     */
    public final int addGrant(KeyedEntry grant)
    {
        grants = ArrayUtils.appendElement(grants, grant, new KeyedEntry[grants.length + 1]);
        return grants.length - 1;
    }

    /**
     * Each KeyGrant is replaced in a new map by the value clearIndex(index) returns, keyed again
     * by its public key.
     */
    public final void removeGrant(int index)
    {
        grants = ArrayUtils.removeAt(grants, index, new KeyedEntry[grants.length - 1]);
        CacheMap<ElementKey, KeyGrant> map = new CacheMap<>(entries.size());
        for (KeyGrant entry : entries.values())
            map.put(entry.getPublicKey(), entry.clearIndex(index));
        entries = map;
    }

    /**
     * Returns the public keys of entries whose hasIndex accepts the position of hash in grants;
     * that position is -1 when hash is no grant's key.
     */
    public final Collection<ElementKey> findHolders(ElementKey hash)
    {
        ArrayList<ElementKey> ret = new ArrayList<>();
        int index = indexOf(hash);
        for (KeyGrant entry : entries.values())
        {
            if (entry.hasIndex(index))
                ret.add(entry.getPublicKey());
        }
        return ret;
    }

    /**
     * Searches role keys, not map keys, and returns the data of the first role key with this key,
     * or null.
     */
    public final SymmetricKey getValue(ElementKey hash)
    {
        for (KeyGrant entry : entries.values())
        {
            if (entry.getRoleKey().getKey().equals(hash))
            {
                return entry.getRoleKey().getData();
            }
        }
        return null;
    }

    public final Collection<ElementKey> getKeys()
    {
        return entries.keySet();
    }

    public final boolean containsKey(ElementKey key)
    {
        return entries.containsKey(key);
    }

    public final Collection<KeyGrant> getEntries()
    {
        return entries.values();
    }

    public final KeyGrant getEntry(ElementKey hash)
    {
        return entries.get(hash);
    }

    /**
     * The map key must equal the entry's public key, since the read constructor and removeGrant
     * key entries by it; the assert checks this only with assertions on.
     */
    final public void putEntry(ElementKey hash, KeyGrant entry)
    {
        CacheMap<ElementKey, KeyGrant> map = new CacheMap<>(entries);
        assert hash.equals(entry.getPublicKey());
        map.put(hash, entry);
        entries = map;
    }

    public final KeyGrant removeEntry(ElementKey publicKey)
    {
        KeyGrant ret;
        if (entries.containsKey(publicKey))
        {
            CacheMap<ElementKey, KeyGrant> map = new CacheMap<>(entries);
            ret = map.remove(publicKey);
            entries = map;
        } else ret = null;
        return ret;
    }

    /**
     * Matches on the key of each entry's link key rather than the map key, skipping entries
     * without one; the first match in iteration order wins, else null.
     */
    public final KeyGrant findEntryFor(ElementKey publicKey)
    {
        KeyGrant ret = null;
        for (Map.Entry<ElementKey, KeyGrant> entry : entries.entrySet())
        {
            KeyGrant check = entry.getValue();
            if (check.getLinkKey() != null)
            {
                if (check.getLinkKey().getKey().equals(publicKey))
                {
                    ret = check;
                    break;
                }
            }
        }
        return ret;
    }

    public final KeyedEntry getFirstGrant()
    {
        return grants[0];
    }

    /**
     * With hide set, the invite's first argument is null instead of the template's issuer key,
     * which is still passed second.
     */
    public final PairInvite addEntryAndWrap(ProxyRecord template, String name, ElementKey recordKey, boolean direction, boolean hide)
    {
        ElementKey owner = template.getIssuerKey();
        ElementKey publicKey = template.getPublicKey();
        assert !entries.containsKey(publicKey);
        KeyGrant view = new KeyGrant(template, direction);
        putEntry(publicKey, view);
        return new PairInvite(hide ? null : owner, owner, publicKey, name, template.getOwner(), recordKey);
    }

    /**
     * Requires an entry keyed by the answer record's issuer key; it is replaced by what
     * withLinkKey returns for the answer's link entry, and the CONNECTED link takes its role and
     * public keys from the entry found.
     */
    public final NodeLink reconnect(ElementKey id, ProxyRecord answerRecord)
    {
        CacheMap<ElementKey, KeyGrant> map = new CacheMap<>(entries);
        ElementKey from = answerRecord.getIssuerKey();
        KeyGrant entry = map.get(from);
        map.put(entry.getPublicKey(), entry.withLinkKey(answerRecord.getLinkEntry()));
        entries = map;
        return new NodeLink(id, entry.getRoleKey().getKey(), entry.getPublicKey(), null, PairStatus.CONNECTED);
    }

    /**
     * Shallow: the copy starts out sharing this object's grants array and entries map.
     */
    public final ClearanceSet copy()
    {
        try
        {
            return (ClearanceSet) super.clone();
        } catch (CloneNotSupportedException e)
        {
            throw new BaseRuntimeException(e);
        }
    }

    public static ClearanceSet read(ByteBuffer buffer)
    {
        return new ClearanceSet(buffer);
    }

    /**
     * Version byte 1 comes first; the private constructor reads the fields in exactly this order.
     */
    public final void write(ByteBuffer buffer)
    {
        buffer.put((byte) 1);
        buffer.putInt(grants.length);
        for (KeyedEntry grant : grants)
        {
            grant.write(buffer);
        }
        buffer.putInt(entries.size());
        for (KeyGrant entry : entries.values())
        {
            entry.writeTo(buffer);
        }
    }
}
