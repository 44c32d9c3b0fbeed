package app.cache3;

import app.common.GrowableBuffer;
import app.cache.codec.Codec;
import app.codec2.Formats;
import app.security.SymmetricKey;

import java.nio.ByteBuffer;

/**
 * Serializes CacheEntry records and encrypts them with a key that is read once, at construction.
 */
public class EntryCodec implements Codec
{
   private final GrowableBuffer buffers;
   private final SymmetricKey encoder;
  
   public EntryCodec()
   {
      this.buffers = new GrowableBuffer(200);
      // The given key is a placeholder; the setting lanladex.cache.key (hex of a serialized key)
      // carries this device's own, and the given bytes stay the default.
      String key = System.getProperty("lanladex.cache.key", "CACHE_KEY_HEX_PLACEHOLDER");
      this.encoder = SymmetricKey.deserialize(ByteBuffer.wrap(Formats.hexToBytes(key)));
   }

   @Override
   public final Object decode(byte[] input, int pos)
   {
      // Decrypts from offset pos to the end of the array, so any bytes before pos are skipped.
      return CacheEntry.read(this.encoder.decrypt(ByteBuffer.wrap(input, pos, input.length - pos)));
   }

   @Override      
   public final byte[] encode(Object object)
   {
      CacheEntry e = (CacheEntry) object;
      ByteBuffer buffer = this.buffers.encodeWithGrowth(e, null);
      // flip switches the buffer from writing to reading, so encrypt sees only the encoded bytes.
      buffer.flip();
      ByteBuffer encrypted = this.encoder.encrypt(buffer);
      assert encrypted.remaining() == encrypted.capacity();
      byte[] output;

      // The backing array is returned as is only when it exists; a direct buffer is copied out
      // instead.
      if (encrypted.hasArray())
      {
         output = encrypted.array();
      }
      else
      {
         output = new byte[encrypted.remaining()];
         encrypted.get(output);
      }
      
      return output;
   }
}
