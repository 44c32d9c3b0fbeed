/*
 * Wraps an already open stream with a display name and a length supplied by the caller. openStream
 * returns the same stream each time and close does nothing, so the wrapped stream must be closed
 * by whoever opened it.
 */
package app.stream;

import app.codec2.Formats;

import java.io.InputStream;

public class NamedStream implements StreamSource
{
   private InputStream stream;
   private String name;
   private long length;



   public NamedStream(InputStream stream, String name, long expectedLength)
   {
      this.stream = stream;
      this.name = name;
      this.length = expectedLength;
   }


   @Override
   public final InputStream openStream()
   {
      return this.stream;
   }

   @Override
   public final long getLength()
   {
      return this.length;
   }

   @Override
   public final void close()
   {
   }

   @Override
   public String toString()
   {
      return this.name + " of size " + Formats.formatBytes((double) this.length);
   }
}
