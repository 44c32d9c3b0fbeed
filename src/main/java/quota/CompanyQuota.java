/*
 * Quota for a company account, holding an owner key, one combined byte count, purchases, a
 * subscription and a voucher, and serializing them as id-tagged fields. The per-server usage
 * getters and updates throw, so getFileSizes is overridden to return usedBytes, and
 * Quota.adjustUsage throws for LIST, CONTENT and BLOB. readFields and writeFields let the
 * superclass handle its part first, then read or write a field-count byte followed by the tagged
 * fields. equals compares owner key, subscription, voucher and purchase codes, while hashCode uses
 * ownerKey alone.
 */
package quota;

import app.billing.purchase.Purchase;
import app.billing.purchase.VoucherCode;

import app.codec2.ValueUtils;
import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import subscription.Subscription;

import sys.ArrayUtils;

public final class CompanyQuota extends Quota
{
  private long               ownerKey;
  private long               usedBytes;
  private ArrayList<Purchase> purchases;
  private Subscription        subscription;
  private VoucherCode              promo;

  
  /**
   * Gives an empty purchase list, so equals, clone and getTotalUsed can iterate it; the byte
   * constructor leaves purchases null until readFields meets a purchases field.
   */
  public
  CompanyQuota()
  {
    ownerKey     = 0L;
    usedBytes    = 0L;
    subscription = null;
    promo        = null;
    purchases    = new ArrayList<Purchase>();
  }


  /** Creates an instance without default field values. */
  public
  CompanyQuota( byte uninitialized )
  {
  }


  @Override
  public final 
  Subscription getSubscription()
  {
    return subscription;
  }

  
  @Override @Deprecated
  protected final 
  List<Purchase> getPurchases()
  {
    // Returns the live list, not a copy; Quota.copyQuota swaps in a fresh list on clones through
    // setPurchases.
    return purchases;
  }

  
  @Override
  protected final
  void setPurchases( ArrayList<Purchase> 
    purchackes )
  {
    purchases = purchackes;
  }


  /**
   * Builds one VoucherCode per purchase from its code, in list order, so equals compares purchases
   * by code and position only.
   */
  @Deprecated
  private VoucherCode[] getPurchaseVouchers()
  {
    List<Purchase>   pr = purchases;
    VoucherCode[]  arr = new VoucherCode[ pr.size() ]; 

    for ( int x = 0; x < arr.length; x++ )
    {
      arr[x] = new VoucherCode( pr.get( x ).getCode() );
    }

    return arr;
  }

  
  @Override
  protected final 
  long getContentUsed()
  {
    // Company quotas keep only a combined count, so every per-server getter and update throws the
    // same way.
    throw new RuntimeException( "this value is not stored for companies" );
  }

  
  @Override
  protected final 
  long getListUsed()
  {
    throw new RuntimeException( "this value is not stored for companies" );
  }

  
  @Override
  protected final 
  long getBlobUsed()
  {
    throw new RuntimeException( "this value is not stored for companies" );
  }

  
  @Override
  public final 
  boolean updateContent( long contentUsed )
  {
    throw new RuntimeException( "this value is not stored for companies" );
  }

  
  @Override
  public final 
  boolean updateList( long listUsed )
  {
    throw new RuntimeException( "this value is not stored for companies" );    
  }

  
  @Override
  public final
  boolean updateBlob( long blobUsed )
  {
    throw new RuntimeException( "this value is not stored for companies" );    
  }
  
  
  @Override
  public final 
  long getFileSizes()
  {
    // Replaces the sum of per-server getters in Quota, which would throw here.
    return usedBytes;
  }
  

  @Override
  public final 
  String toString()
  {
    return "CompanyQuota: USED: " + usedBytes + "; " +
           "AVAILABLE: subscription: " + subscription + 
           ", purchases: " + purchases;
  }
  
  
  @Override
  public final 
  boolean equals( Object object )
  {
    boolean equal = false;
    
    if ( object instanceof CompanyQuota )
    {
      CompanyQuota that = (CompanyQuota) object;
      
      // usedBytes is left out, so quotas differing only in usage are equal; hashCode on ownerKey
      // alone stays consistent with this.
      equal = this.ownerKey == that.ownerKey
           && ValueUtils.equal( this.subscription, that.subscription )
           && ValueUtils.equal( this.promo, that.promo )
           && ArrayUtils.equalArrays( 
                this.getPurchaseVouchers(), that.getPurchaseVouchers() );
    }
    
    return equal;
  }

  
  @Override
  public final 
  int hashCode()
  {
    return Long.valueOf( ownerKey ).hashCode();
  }
  
  
  @Override
  public final 
  short getTypeId()
  {
    // Serialization type id for this class; DeviceQuota returns 324.
    return 329;
  }

  @Override
  public final int readFields( ByteBuffer bb )
  {
    // The superclass reads its own fields first; its returned position is also handed to
    // addExtraField and used for the return value.
    int position = super.readFields( bb );
    
    // The count is one signed byte, so at most 127 fields are read.
    byte totalFields = bb.get();

    for ( int x = 0; x < totalFields; x++ )
    {
      int type = Serializer.readFieldType( bb );
      int id = bb.getInt();
      // pos marks where the value starts, so readExtraField can be called for every field after
      // the switch, known or not.
      int pos = bb.position();
      
      switch( id )
      {
         // Ids must match those used in writeFields; an id not matched here goes to addExtraField
         // instead.
         case 341203229:
          subscription = (Subscription)BaseMessage.deserialize( bb );
          break;
         case -1791517806:
          // Reads a count, then that many Purchase messages, replacing whatever list the instance
          // had.
          int purchases_length = Serializer.readCount( bb );
          purchases = new ArrayList<Purchase>( purchases_length );
          
          for ( int q = 0; q < purchases_length; q++ )
          {
            Purchase _temp = (Purchase)BaseMessage.deserialize( bb );
            purchases.add( _temp );
          }
          break;
        case -516250454:
          promo = VoucherCode.fromBuffer( bb );
          break;
        case 109270:
          ownerKey = Serializer.readLong( bb );
          break;
        case 111574433:
          usedBytes = Serializer.readLong( bb );
          break;
        default:
          addExtraField( bb, type, id, position );
      }

      readExtraField( bb, pos, type, id );
    }
    
    return position + 1;
  }

  @Override
  public final int writeFields( ByteBuffer bb )
  {
    int position = super.writeFields( bb );

    // Starts at 1 for ownerKey, which is always written; each non-null optional field adds one and
    // usedBytes adds the last, e.g. purchases and subscription present but no voucher gives 4.
    byte fields = 1;

    // ptr is handed to writeFieldGroup at the end together with the final field count.
    int ptr = writeLengthPlaceholder( bb );
    // Each field gets a header placeholder carrying its id; patchLength fills in the length once
    // the value has been written.
    int ptr_0 = writeHeaderPlaceholder( bb, 109270 );

    Serializer.writeLong( ownerKey, bb );
    patchLength( bb, ptr_0 );

    // Null fields are skipped entirely, so a reader keeps whatever value it already had for them.
    if ( purchases != null )
    {
      fields++;

      ptr_0 = writeHeaderPlaceholder( bb, -1791517806 );
      int size_0 = purchases.size();

      Serializer.writeCount( size_0, bb );

      for ( Purchase _object : purchases  )
      {
        _object.toBytes( bb );
        size_0--;
      }

      // size_0 counts down once per element written; reaching zero confirms the written count
      // matches the elements (checked only with assertions on).
      assert size_0 == 0;

      patchLength( bb, ptr_0  );
    }

    if ( subscription != null )
    {
      fields++;

      ptr_0 = writeHeaderPlaceholder( bb, 341203229 );
      subscription.toBytes( bb );

      patchLength( bb, ptr_0 );
    }

    if ( promo != null )
    {
      fields++;

      ptr_0 = writeHeaderPlaceholder( bb, -516250454 );
      promo.toBytes( bb );

      patchLength( bb, ptr_0 );
    }
    
    fields++;

    ptr_0 = writeHeaderPlaceholder( bb, 111574433 );
    Serializer.writeLong( usedBytes, bb );

    patchLength( bb, ptr_0 );

    writeFieldGroup( bb, fields, ptr, position );
    
    return position + 1;
  }
}
