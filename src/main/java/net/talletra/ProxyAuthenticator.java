/*
 * Authenticator that gives a fixed user and password only for proxy requests, and only when both
 * were supplied; otherwise it returns null, which means no credentials.
 */
package net.talletra;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public final class ProxyAuthenticator extends Authenticator
{
  private PasswordAuthentication credentials;

  public ProxyAuthenticator(String user, String password)
  {
    if ((user != null) && (password != null))
      this.credentials = new PasswordAuthentication(user, password.toCharArray());
  }

  @Override
  protected final PasswordAuthentication getPasswordAuthentication()
  {
    return getRequestorType() == Authenticator.RequestorType.PROXY ? this.credentials : null;
  }
}
