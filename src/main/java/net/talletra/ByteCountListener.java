/*
 * Callback that receives byte counts for reads and for writes.
 */
package net.talletra;

public abstract interface ByteCountListener
{
  public abstract void onRead(int paramInt);

  public abstract void onWritten(int paramInt);
}
