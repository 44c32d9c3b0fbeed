/*
 * Holds 32 opaque permission bytes read from a buffer. Only those bytes are written back. The
 * creation time is taken when the object is read, so toString reports the age since
 * deserialization, and a round trip starts the age again.
 */
package app.piece;

import app.codec2.Formats;
import sys.Time;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

public class PieceDownloadPermission
{
   private static final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss");
   private long createdAt;
   private final byte[] permission;



   private PieceDownloadPermission(ByteBuffer in)
   {
      this.createdAt = Time.millis();
      this.permission = new byte[32];
      in.get(this.permission);
   }

   public final void write(ByteBuffer out)
   {
      out.put(this.permission);
   }

   public static PieceDownloadPermission read(ByteBuffer in)
   {
      return new PieceDownloadPermission(in);
   }


   @Override
   public String toString()
   {
      return "Piece download permission of age " + Formats.formatCompactDuration(Time.millis() - this.createdAt);
   }
}
