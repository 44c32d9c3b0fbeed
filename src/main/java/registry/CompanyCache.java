/*
 * Caches companies three ways: name to key, key to name, and name to workspace, each a SafeCache
 * from the same factory with its own byte id. findCompany checks a cached key against the
 * StampStore and evicts the company if it was deleted. add fills all three caches, and
 * removeCompany clears all three, using the key-to-name cache to find the name.
 */
package registry;

import app.access.ElementKey;
import app.access.KeyPair;
import app.cache.codec.StringCodec;
import app.cache5.CacheFactory;
import errors.ElementDeletedException;
import app.profile.SyncWorkspace;
import app.stamp.StampStore;
import cache.NodeSerializer;
import cache.SafeCache;

public final class CompanyCache {
    private StampStore connection;
    private SafeCache<String, ElementKey> companyByName;
    private SafeCache<ElementKey, String> nameById;
    /**
     * Values are encoded by CompanySerializer, which is given this cache instance.
     */
    public SafeCache<String, SyncWorkspace> companies;

    public CompanyCache(CacheFactory cf, StampStore connection) {
        this.connection = connection;
		this.companyByName = new SafeCache<String, ElementKey>(cf, (byte) 1,
                new StringCodec(), new NodeSerializer());
		this.nameById = new SafeCache<ElementKey, String>(cf, (byte) 2,
                new NodeSerializer(), new StringCodec());
		this.companies = new SafeCache<String, SyncWorkspace>(cf,
                (byte) 0, new StringCodec(), new CompanySerializer(this));
    }

    public final ElementKey findCompany(String obj) {
		// A miss returns null without consulting the StampStore.
		ElementKey sk = companyByName.get(obj);
        if (sk != null) {
			try {
                // Only a cache hit is checked; if checkStamp rejects it, the result becomes null.
                connection.checkStamp(new KeyPair(sk));
			} catch (ElementDeletedException e) {
				// the company no longer exists, drop it from the cache
				removeCompany(sk);
				sk = null;
			}
		}
		return sk;
	}

    /**
     * Synchronized so both name maps change under the same lock that removeCompany holds.
     */
    private synchronized void register(String key, ElementKey value) {
		companyByName.put(key, value);
		nameById.put(value, key);
	}

    public final void add(SyncWorkspace pi) {
		// The account name keys both the workspace and the key map; adding a workspace named "x"
		// makes findCompany("x") return its primary key.
		companies.put(pi.getAccount().getName(), pi);
		register(pi.getAccount().getName(), pi.getPrimaryKey());
	}

    public final synchronized String removeCompany(ElementKey key) {
        // The name is looked up by key first; an unknown key returns null and changes nothing.
        String res = nameById.get(key);
		if (res != null) {
            nameById.remove(key);
			companies.remove(res);
			companyByName.remove(res);
		}
		return res;
	}
}
