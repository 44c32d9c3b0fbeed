package app.meta.impl;

import app.access.KeyPair;
import app.cache5.DiskCache;
import app.entity.Element;
import app.runtime.RuntimeContext;

import cache.MemoryBackedCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache for managing meta elements.
 *
 */
public class MetaCache extends MemoryBackedCache {

    private final static Logger log = LoggerFactory.getLogger( MetaCache.class);

    // every store into the cache goes through the key check
    @Override public final synchronized void put( final Object key, final Object data) {
        putMeta( ( KeyPair) key, ( Element) data);
    }

    // every lookup in the cache goes through the validation
    @Override public final Object get( final Object key) {
        return getValidated( ( KeyPair) key);
    }

    public MetaCache( final DiskCache<KeyPair, Element> disk) {
        super( disk);
    }

    /**
     * Retrieves the desired element from the cache , checking the type on the key and the type of the owner
     * @param key an id identifying the element to be retrieved
     */
    public final Element getValidated( final KeyPair key) {
        assert key != null;

        // super.get is used because this class's own get would call back into this method.
        Element element = ( Element) super.get( key);
        if (element != null) {
            // A type mismatch between owner and key is logged and treated as a miss. The entry
            // itself stays in the cache.
            if (element.getOwner().getTypeCode() != key.getType()) {
                final int machine = RuntimeContext.currentApp().getClientId().getValue();
                log.warn( "Key conflict: " + element + ", " + element.getUser() + ", " + element.getOwner() + ", " + key + ", machine: " + machine);
                element = null; // key type conflicts with element type
            }
            else {
                assert element.hasKeyId().equals( key) : element.hasKeyId() + ", " + key;
                // The parent link is cleared on every validated read.
                element.setParent( null);
            }
        }

        return element;
    }

    /**
     * Stores the given data into the cache, checking the key to ensure consistency.
     * @param key a KeyPair
     * @param data the element to be stored in cache
     */
    public final synchronized void putMeta( final KeyPair key, final Element data) {
        assert key.equals( data.hasKeyId());

        // super.put avoids recursing through the put override, which calls this method.
        super.put( key, data);
    }
}
