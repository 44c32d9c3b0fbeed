/*
 * Int version of TaggedDoubleValue: an int amount tagged with a Currency, stored as version byte
 * 1, a four-byte int and the currency, and printed through Formats.formatHundredths.
 */
package session;

import app.access.Currency;

import app.codec2.Formats;

import java.nio.ByteBuffer;

public class TaggedIntValue 
{
  private int      value;
  private Currency    payload;

  
  private TaggedIntValue( ByteBuffer byteBuffer ) 
  {
    byte version = byteBuffer.get();    
    assert version == 1;
    value = byteBuffer.getInt();
    payload = Currency.read( byteBuffer );        
  }
  
  
  @Override
  public int hashCode()
  {
    // Uses the value only; equals also requires the same currency reference, so equal objects
    // always share a hash.
    return value;
  }

  
  @Override
  public boolean equals( Object object )
  {
    boolean equal = false;
    
    if ( object != null )
    {
      TaggedIntValue that = (TaggedIntValue) object;
      
      equal = that.value == this.value
           && that.payload == this.payload;
    }
    
    return equal;
  }

  
  @Override
  public String toString()
  {
    return Formats.formatHundredths( value, payload );
  }
  
  
  public final void writeTo( ByteBuffer byteBuffer )
  {
    // Writes in the order the private constructor reads: version, int, currency.
    byteBuffer.put( (byte) 1 );
    byteBuffer.putInt( value );
    payload.write( byteBuffer );
  }
  
  public static TaggedIntValue read( ByteBuffer byteBuffer )
  {
    return new TaggedIntValue( byteBuffer );
  } 
}
