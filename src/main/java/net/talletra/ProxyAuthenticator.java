package net.talletra;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Supplies credentials only for proxy requests. Server requests get null.
 */
public final class ProxyAuthenticator extends Authenticator
{
  private PasswordAuthentication credentials;

  public ProxyAuthenticator(String paramString1, String paramString2)
  {
    // Credentials exist only when both user and password are set.
    if ((paramString1 != null) && (paramString2 != null))
      this.credentials = new PasswordAuthentication(paramString1, paramString2.toCharArray());
  }

  @Override
  protected final PasswordAuthentication getPasswordAuthentication()
  {
    return getRequestorType() == Authenticator.RequestorType.PROXY ? this.credentials : null;
  }
}
