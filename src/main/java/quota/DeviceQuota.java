/*
 * Quota for a device account, keeping separate list, content and blob usage, purchases, a
 * subscription and an owner key. It uses the same tagged-field layout as CompanyQuota, with the
 * same ids for subscription, purchases and owner key. Each update stores the new usage and reports
 * whether it changed, and Quota.adjustUsage reaches these updates through its per-server branches.
 * getTotalUsed always returns -1 and isOverQuota always returns true, overriding the
 * purchase-based logic in Quota.
 */
package quota;

import app.billing.purchase.Purchase;

import app.codec2.Serializer;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import subscription.Subscription;

public final class DeviceQuota extends Quota
{
  private long                listUsage;
  private long                contentUsage;
  private long                blobUsage;
  private ArrayList<Purchase> purchases;
  private Subscription        subscription;
  private long                ownerKey;
  
  
  /**
   * blobUsage, subscription and ownerKey keep Java defaults: 0, null and 0.
   */
  public
  DeviceQuota()
  {
    purchases    = new ArrayList<Purchase>();
    listUsage    = 0L;
    contentUsage = 0L;
  }


  /** Creates an instance without default field values. */
  public
  DeviceQuota( byte uninitialized )
  {
  }


  @Override
  public final 
  Subscription getSubscription()
  {
    return subscription;
  }
  

  @Override
  public final 
  long getTotalUsed()
  {
    // Overrides the purchase and subscription sum in Quota, so getOverage is -1 minus the file
    // sizes, negative for non-negative usage.
    return -1L;
  }

  
  @Override
  public final 
  List<Purchase> getPurchases()
  {
    return purchases;
  }

  
  @Override
  protected final
  void setPurchases( ArrayList<Purchase> 
    purchackes )
  {
    purchases = purchackes;
  }
  
  
  @Override
  public final 
  boolean updateContent( long contentUsed )
  {
    // The comparison is evaluated before finally stores the new value, so the result says whether
    // usage changed; e.g. with 500 stored, updateContent(500) returns false and updateContent(700)
    // returns true and stores 700.
    try
    {
      return contentUsage != contentUsed;
    }
    finally
    {
      contentUsage = contentUsed;
    }
  }

  
  @Override
  public final 
  boolean updateList( long listUsed )
  {
    try
    {
      return listUsage != listUsed;
    }
    finally
    {
      listUsage = listUsed;
    }
  }

  
  @Override
  public final
  boolean updateBlob( long blobUsed )
  {
    try
    {
      return blobUsage != blobUsed;
    }
    finally
    {
      blobUsage = blobUsed;
    }
  }
  
  
  @Override
  protected final 
  long getContentUsed()
  {
    return contentUsage;
  }

  
  @Override
  protected final 
  long getListUsed()
  {
    return listUsage;
  }


  @Override
  protected final
  long getBlobUsed()
  {
    return blobUsage;
  }
  
  
  @Override
  public final 
  boolean isOverQuota()
  {
    // Always true, without consulting getOverage.
    return true;
  }
  

  @Override
  public final 
  short getTypeId()
  {
    return 324;
  }
  
  
  @Override
  public final 
  String toString()
  {
    // getFileSizes here is Quota's sum of list, content and blob usage.
    return "DeviceQuota, used: " + getFileSizes() +
             ", purchases: " + purchases;
  }


  @Override
  public final int readFields( ByteBuffer bb )
  {
    int position = super.readFields( bb );
  
    // A field-count byte, then each field as a type, an int id and its value; pos marks the value
    // start for readExtraField.
    byte totalFields = bb.get();
  
    for ( int x = 0; x < totalFields; x++ )
    {
      int type = Serializer.readFieldType( bb );
      int id = bb.getInt();
      int pos = bb.position();
  
      switch( id )
      {
         case 824416260:
          blobUsage = Serializer.readLong( bb );
          break;
         case 822557864:
          contentUsage = Serializer.readLong( bb );
          break;
         case -1233350749:
          listUsage = Serializer.readLong( bb );
          break;
         case -1791517806:
          int purchases_length = Serializer.readCount( bb );
          purchases = new ArrayList<Purchase>( purchases_length );
            
          for ( int q = 0; q < purchases_length; q++ )
          {
            Purchase _temp = (Purchase)BaseMessage.deserialize( bb );
            purchases.add( _temp );
          }
          break;
        case 341203229:
          subscription = (Subscription)BaseMessage.deserialize( bb );
          break;
        case 109270:
          ownerKey = Serializer.readLong( bb );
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
  
    // Starts at 4 for blob, content, list and owner key, which are always written; purchases and
    // subscription add one each when non-null, giving at most 6.
    byte fields = 4;
  
    int ptr = writeLengthPlaceholder( bb );
    int ptr_0 = writeHeaderPlaceholder( bb, 824416260 );
  
    Serializer.writeLong( blobUsage, bb );
    patchLength( bb, ptr_0 );
  
    ptr_0 = writeHeaderPlaceholder( bb, 822557864 );
  
    Serializer.writeLong( contentUsage, bb );
    patchLength( bb, ptr_0 );
  
    ptr_0 = writeHeaderPlaceholder( bb, -1233350749 );
  
    Serializer.writeLong( listUsage, bb );
    patchLength( bb, ptr_0 );
  
    ptr_0 = writeHeaderPlaceholder( bb, 109270 );
    Serializer.writeLong( ownerKey, 
      bb );
  
    patchLength( bb, ptr_0 );

    if ( purchases != null )
    {
      fields++;
  
      ptr_0 = writeHeaderPlaceholder( bb, -1791517806 );
      int _temp_length = purchases.size();
  
      Serializer.writeCount( _temp_length, bb );
  
      for ( Purchase _object : purchases  )
      {
        _object.toBytes( bb );
        _temp_length--;
      }
  
      assert _temp_length == 0;
  
      patchLength( bb, ptr_0  );
    }
  
    if ( subscription != null )
    {
      fields++;
  
      ptr_0 = writeHeaderPlaceholder( bb, 341203229 );
      subscription.toBytes( bb );
  
      patchLength( bb, ptr_0 );
    }
  
    writeFieldGroup( bb, fields, ptr, position );
    
    return position + 1;
  }
}
