/*
 * Exposes one typed slice of a shared DiskCache as a KeyValueStore. Each key and value is encoded
 * with its codec and stored with the type byte in front, so several TypedCaches with different
 * type bytes can share one store. Every method builds a TypedKey from the same type and wrapped
 * codec. Lookups therefore match only entries written through an instance with that type.
 */
package app.cache.typed;

import app.cache.api.EntryVisitor;
import app.cache.api.KeyValueStore;
import app.cache.codec.Codec;
import app.record.CodecWrapper;
import app.cache5.DiskCache;
import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;

public final class TypedCache<K, V> implements KeyValueStore<K, V>
{
    private byte type;
    private Codec<K> keyCodec;
    private Codec<V> valueCodec;
    private DiskCache<TypedKey, TypedValue> store;

    public TypedCache(byte type, Codec<K> keyCodec, Codec<V> valueCodec,
        DiskCache<TypedKey, TypedValue> store)
    {
        this.type = type;
        // The fields hold CodecWrapper instances around the given codecs, and those wrappers are
        // used for both encoding and decoding.
        this.keyCodec = new CodecWrapper<K>(keyCodec);
        this.valueCodec = new CodecWrapper<V>(valueCodec);
        this.store = store;
    }

    @Override
    public final boolean containsKey(K key) throws FileException, WrapperException,
        UnexpectedException
    {
        return store.containsKey(new TypedKey(keyCodec, key, type));
    }

    @Override
    public final V get(K key) throws FileException, WrapperException, UnexpectedException
    {
        TypedValue value = store.get(new TypedKey(keyCodec, key, type));
        // A missing entry gives null; otherwise the value's bytes after the type byte are decoded.
        return value == null ? null : value.decode(valueCodec);
    }

    @Override
    public final void put(K key, V value) throws FileException, WrapperException, AbortException,
        UnexpectedException
    {
        store.put(new TypedKey(keyCodec, key, type), new TypedValue(valueCodec, value, type));
    }

    @Override
    public final void remove(K key) throws FileException, WrapperException, AbortException,
        UnexpectedException
    {
        store.remove(new TypedKey(keyCodec, key, type));
    }

    @Override
    public final void forEach(EntryVisitor<K, V> listener) throws InterruptedException,
        FileException, WrapperException
    {
        // The store visits all of its entries, and TypeFilteredListener passes on only this
        // type's.
        store.forEach(new TypeFilteredListener<K, V>(type, keyCodec, valueCodec, listener));
    }

    @Override
    public final void clear()
    {
        // No type is passed on, so the store's clear applies to it as a whole.
        store.clear();
    }
}
