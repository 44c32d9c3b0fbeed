/*
 * Read-only view of a session: its account key, settings digest source and current quota.
 */
package session;

import app.access.ElementKey;

import quota.Quota;

import stream.transfer.ByteArrayDigestSource;

public interface SessionView 
{
  public ElementKey getAccountId();
  
  public ByteArrayDigestSource getSettings();
  
  public Quota getQuota();
}
