/*
 * A NamedStream labelled "Unnamed" whose length is the stream's available() count at construction.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public final class UnnamedStream extends NamedStream
{

   public UnnamedStream(InputStream stream) throws IOException
   {
      super(stream, "Unnamed", stream.available());
   }
}
