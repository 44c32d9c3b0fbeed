/*
 * A double tagged with a Currency, stored in a buffer as version byte 1, then the double, then the
 * currency. Instances come only from read, which parses at the buffer's position and advances it.
 */
package session;

import app.access.Currency;

import java.nio.ByteBuffer;

public class TaggedDoubleValue 
{
  private double   value;
  private Currency    payload;

  
  private TaggedDoubleValue( ByteBuffer byteBuffer ) 
  {
    byte version = byteBuffer.get();    
    // Only version 1 is expected, but this is checked only when assertions are enabled.
    assert version == 1;
    value = byteBuffer.getDouble();
    payload = Currency.read( byteBuffer );        
  }
  
  
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits( value );
    result = prime * result + (int) ( temp ^ ( temp >>> 32 ) );
    result = prime * result + ( ( payload == null ) ? 0 : payload.hashCode() );
    return result;
  }

  
  @Override
  public boolean equals( Object object )
  {
    boolean equal = false;
    
    if ( object != null )
    {
      TaggedDoubleValue that = (TaggedDoubleValue) object;
      
      // Currencies are compared by reference, so two values with distinct but equivalent Currency
      // objects are unequal.
      equal = that.value == this.value
           && that.payload == this.payload;
    }
    
    return equal;
  }

  
  @Override
  public String toString()
  {
    // Narrows the value to float, divides by 100 and prints 8 decimals, e.g. 250.0 gives
    // 2.50000000 followed by the currency.
    return String.format( "%.8f %s", (float) value / 100f, payload );
  }
  
  
  public final void writeTo( ByteBuffer byteBuffer )
  {
    byteBuffer.put( (byte) 1 );
    byteBuffer.putDouble( value );
    payload.write( byteBuffer );
  }
  
  
  public static TaggedDoubleValue read( ByteBuffer byteBuffer )
  {
    return new TaggedDoubleValue( byteBuffer );
  } 
}
