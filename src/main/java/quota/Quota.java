/*
 * Base for account quotas that are both serializable messages and cloneable. Subclasses supply
 * purchases, subscription and per-server usage, and this class derives the totals from them.
 * getTotalUsed sums active purchase durations plus the active subscription's quota, getFileSizes
 * sums list, content and blob usage, and getOverage is their difference. forType maps an account
 * type code to a fresh subclass, and read returns whatever subclass BaseMessage.deserialize
 * yields.
 */
package quota;

import app.billing.purchase.Purchase;

import app.codec2.Formats;

import app.serial.reader.BaseMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.jalriro.address.ServerType;

import subscription.Subscription;

public abstract class Quota 
extends BaseMessage implements Cloneable
{ 
  
  @Override
  public Object clone()
  {
    // Purchases are deep-copied by copyQuota; every other field is whatever the superclass clone
    // gives.
    return copyQuota();
  }
  
  
  public long getFileSizes()
  {
    return getListUsed() + getContentUsed() + getBlobUsed();
  }
  
  
  /** @return user quota in bytes */
  public long getTotalUsed()
  {
    long q = 0;
    
    // E.g. active purchases of 100 and 50, an inactive one of 30, and an active subscription quota
    // of 200 give 350.
    for ( Purchase p : getPurchases() )
      if ( p.isActive() )
        q += p.getDuration();
    
    Subscription s = getSubscriptionExtra();
    
    if ( s != null )
      q += s.getQuota();

    return q;
  }
  
  
  public final long getOverage()
  {
    // E.g. 350 from getTotalUsed minus 120 of file sizes gives 230, and isOverQuota reports any
    // positive result.
    return getTotalUsed() - getFileSizes();
  }
  
  public boolean isOverQuota()
  {
    return getOverage() > 0;
  }
  
  
  public abstract Subscription getSubscription();
  
  
  @Deprecated
  private long sumPurchases( byte type )
  {
    // getSubscriptionSize sums type 1 and getPurchaseSize sums type 2; inactive purchases are
    // skipped.
    long q = 0;
    
    for ( Purchase p : getPurchases() )
      if ( p.isActive() && p.getType() == type )
        q += p.getDuration();
    
    return q;
  }

  
  /** @return user subscription quota in bytes */
  public final long getSubscriptionSize()
  {
    return sumPurchases( (byte) 1 );
  }
  
  
  private Subscription getSubscriptionExtra()
  {
    Subscription s = getSubscription();

    // Null when there is no subscription; callers null-check the result, which also covers
    // findActive returning null.
    return s == null ? null : s.findActive();
  }
  

  /** @return user purchases in bytes */
  public final long getPurchaseSize()
  {
    long q = sumPurchases( (byte) 2 );
    
    Subscription s = getSubscriptionExtra();
    
    if ( s != null )
      q += s.getQuota();
    
    return q;
    
  }
  
  
  /** Adds amount to the usage of the given server type, never going below zero. */
  public final void adjustUsage( long amount, ServerType serverType )
  { 
    // Each branch adds amount to the current usage and clamps at 0, e.g. 100 plus -300 stores 0. A
    // server type outside the three changes nothing, and the update's result is ignored.
    if ( serverType == ServerType.LIST )
    {
      updateList(
          Math.max( 0, getListUsed() + amount ) );
    }
    else if ( serverType == ServerType.CONTENT )
    {
      updateContent(
          Math.max( 0, getContentUsed() + amount ) );
    }
    else if ( serverType == ServerType.BLOB )
    {
      updateBlob(
          Math.max( 0, getBlobUsed() + amount ) );
    }
  }

  
  protected abstract void setPurchases( 
    ArrayList<Purchase> purchasesArrayList );


  protected abstract List<Purchase> getPurchases();


  public abstract boolean updateContent( long contentUsage );


  public abstract boolean updateList( long listUsage );


  public abstract boolean updateBlob( long blobUsage );


  protected abstract long getContentUsed();


  protected abstract long getListUsed();
  
  
  protected abstract long getBlobUsed();
  

  private Quota copyQuota()
  {
    try
    {
      // The clone gets its own list of Purchase.copy results through setPurchases, so changing its
      // purchases leaves this quota's untouched.
      Quota copy = (Quota) super.clone();
      
      List<Purchase> source = getPurchases();
      
      ArrayList<Purchase> target = 
          new ArrayList<Purchase>( source.size() );
      
      for ( Purchase s : source )
      {
        target.add( s.copy() );
      }
      
      copy.setPurchases( target );
      
      return copy;
    }
    catch ( CloneNotSupportedException cnse )
    {
      // Cloneable is implemented, so this only wraps the checked exception.
      throw new RuntimeException( cnse );
    }
  }
  
  public static Quota read( ByteBuffer data )
  {
    return (Quota)BaseMessage.deserialize( data );
  }
  
  public static Quota forType( byte code )
  {
    Quota quota = null;
    
    // Codes 12, 13, 14 and 36 all give GroupQuota; any other unlisted code throws with the code as
    // its message.
    switch ( code )
    {
      case 11:
        quota = new Quota2();
        break;
      case 12:
      case 13:
      case 14:
      case 36:
        quota = new GroupQuota();
        break;
      case 20:
        quota = new DeviceQuota();
        break;
      case 35:
        quota = new CompanyQuota();
        break;
      default:
        throw new RuntimeException( Byte.toString( code ));
    }
    
    return quota;
  }
    

  @Override
  public String toString()
  {
    // CompanyQuota and DeviceQuota override this; CompanyQuota's usage getters would throw here.
    return new StringBuilder()
    .append( "Quota: " )
      .append( Formats.formatBytes( (double)getTotalUsed() ) )
      .append( "\nFile Sizes: " )
      .append( Formats.formatBytes( (double)getFileSizes() ) )
      .append( "\nContent use: " )
      .append( Formats.formatBytes( (double)getContentUsed() ) )
      .append( "\nList use: " )
      .append( Formats.formatBytes( (double)getListUsed() ) )
      .append( "\nBlob use: " )
      .append( Formats.formatBytes( (double)getBlobUsed() ) )
      .append( "\nPurchases: " ).append( getPurchases().toString() )
      .toString();
  }
}
