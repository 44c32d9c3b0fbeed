/*
 * A ResponseHandler whose completion notice RequestJob switches off or on for each packet.
 */
package net.talletra;

public abstract interface AsyncResponseHandler
  extends ResponseHandler
{
  public abstract void setNotifyDisabled(boolean paramBoolean);
}
