/*
 * Wraps a caller's visitor so a pass over a shared store reaches only entries of one type, with
 * key and value decoded by the given codecs.
 */
package app.cache.typed;

import app.cache.api.EntryVisitor;
import app.cache.codec.Codec;
import app.solrira.ListenerException;
import app.solrira.UnexpectedException;

public final class TypeFilteredListener<K, V> implements EntryVisitor<TypedKey, TypedValue>
{
    private byte type;
    private Codec<K> keyCodec;
    private Codec<V> valueCodec;
    private EntryVisitor<K, V> listener;

    public TypeFilteredListener(byte type, Codec<K> keyCodec, Codec<V> valueCodec,
        EntryVisitor<K, V> listener)
    {
        this.type = type;
        this.listener = listener;
        this.keyCodec = keyCodec;
        this.valueCodec = valueCodec;
    }

    @Override
    public final void visit(TypedKey key, TypedValue value) throws ListenerException, UnexpectedException
    {
        // Entries of other types are skipped without being decoded.
        if (key.getType() == type)
        {
            listener.visit(key.decode(keyCodec), value.decode(valueCodec));
        }
    }
}
