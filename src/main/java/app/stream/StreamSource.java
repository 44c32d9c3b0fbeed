/*
 * A source of one input stream with a known length, which can be closed.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSource
{
   InputStream openStream() throws IOException;
   long getLength();
   void close() throws IOException;
}
