/*
 * Opens one DiskCache of TypedKey/TypedValue pairs and hands out typed key-value views over it.
 */
package app.cache5;

import java.io.File;

import app.cache.api.KeyValueStore;
import app.cache.codec.Codec;
import app.cache.typed.KeyCodec;
import app.cache.typed.TypedCache;
import app.cache.typed.TypedKey;
import app.cache.typed.TypedValue;
import app.cache.typed.ValueCodec;
import app.solrira.ErrorHandler;
import app.solrira.FileException;

public final class CacheFactory {
    public DiskCache<TypedKey, TypedValue> store;

    public CacheFactory(ErrorHandler errorHandler, File file, String name) throws InterruptedException, FileException {
        store = new DiskCache<>(errorHandler, file, name, new KeyCodec(), new ValueCodec());
    }

    /**
     * Every table made here shares the same store, told apart by the type byte passed to
     * TypedCache with its codecs.
     */
    public final <K, V> KeyValueStore<K, V> createTable(byte type, Codec<K> keyCodec, Codec<V> valueCodec) {
        return new TypedCache<>(type, keyCodec, valueCodec, this.store);
    }

}
