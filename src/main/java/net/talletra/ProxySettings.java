/*
 * Holds HTTP proxy settings read from platform settings under http.* keys, with tests for whether
 * a proxy must or may be used, copies for other addresses, saving back, and conversion to a
 * java.net.Proxy. The useProxy value drives all of these: exactly "true" enables the stored proxy,
 * and "never" forbids proxies altogether.
 */
package net.talletra;

import app.platform.OperatingSystem;
import app.platform.PlatformSettings;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;

public final class ProxySettings
  implements Cloneable
{
  private String useProxy;
  private String host;
  private int port;
  private String user;
  private String password;
  /**
   * Null only when no platform source was given or its user name is "Android"; useProxy is then
   * "never".
   */
  private PlatformSettings config;

  public ProxySettings(PlatformSettings paramPlatformSettings)
  {
    if ((paramPlatformSettings == null) || ("Android".equals(paramPlatformSettings.getUserName()))) {
      this.useProxy = "never";
    } else {
      this.config = paramPlatformSettings;
      this.useProxy = paramPlatformSettings.getSetting("http.useProxy");
      this.host = paramPlatformSettings.getSetting("http.proxyHost");
      this.user = paramPlatformSettings.getSetting("http.proxyUser");
      this.password = paramPlatformSettings.getSetting("http.proxyPassword");
      String str = paramPlatformSettings.getSetting("http.proxyPort");
      if (str != null) try {
          // A missing or unparsable port leaves 0.
          this.port = Integer.parseInt(str);
        } catch (NumberFormatException localNumberFormatException) {
        }
    }
  }

  public final boolean isEnabled() {
    return "true".equals(this.useProxy);
  }

  public final boolean isAllowed() {
    // Any value but "never" allows a proxy, including a missing value.
    return !"never".equals(this.useProxy);
  }

  public final String getHost() {
    return this.host;
  }

  public final int getPort() {
    return this.port;
  }

  public final String getUser() {
    return this.user;
  }

  public final String getPassword() {
    return this.password;
  }

  /**
   * Reads config, so it needs settings built from a platform source; ManagedConnection calls it
   * only when proxies are allowed, which such settings ensure.
   */
  public final boolean isLegacyWindows() {
    OperatingSystem localOperatingSystem = this.config.getOperatingSystem();
    return (localOperatingSystem == OperatingSystem.XP) || (localOperatingSystem == OperatingSystem.VISTA);
  }

  @Override
  public final int hashCode() {
    // Only useProxy and host feed the hash; equals also compares port, which keeps the hashes of
    // equal objects equal.
    int i = 31 + (this.useProxy == null ? 0 : this.useProxy.hashCode());
    i = 31 * i + (this.host == null ? 0 : this.host.hashCode());
    return i;
  }

  @Override
  public final boolean equals(Object paramObject) {
    ProxySettings localProxySetting = (ProxySettings)paramObject;
    // User and password take no part in equality.
    return (equalsNullSafe(this.useProxy, localProxySetting.useProxy)) && (equalsNullSafe(localProxySetting.host, this.host)) && (localProxySetting.port == this.port);
  }

  private static boolean equalsNullSafe(Object paramObject1, Object paramObject2)
  {
    return paramObject1 == paramObject2 ? true : paramObject1 == null ? false : paramObject2 == null ? false : paramObject1.equals(paramObject2);
  }

  /**
   * Writes useProxy always, and host, port, user and password only when enabled and set (non-null,
   * or a non-zero port), leaving other stored values as they are.
   */
  public final void save()
    throws IOException
  {
    this.config.putSetting("http.useProxy", this.useProxy);
    if (isEnabled()) {
      if (this.host != null)
        this.config.putSetting("http.proxyHost", this.host);
      if (this.port != 0)
        this.config.putSetting("http.proxyPort", Integer.toString(this.port));
      if (this.user != null)
        this.config.putSetting("http.proxyUser", this.user);
      if (this.password != null)
        this.config.putSetting("http.proxyPassword", this.password);
    }
  }

  public final ProxySettings withAddress(InetSocketAddress paramInetSocketAddress) {
    try {
      // The shallow clone keeps mode, credentials and config; getHostName may do a reverse lookup
      // when the address has no host name.
      ProxySettings localProxySetting = (ProxySettings)super.clone();
      localProxySetting.host = paramInetSocketAddress.getHostName();
      localProxySetting.port = paramInetSocketAddress.getPort();
      return localProxySetting;
    } catch (CloneNotSupportedException localCloneNotSupportedException) {
      throw new RuntimeException(localCloneNotSupportedException);
    }
  }

  public final Proxy toProxy() {
    Proxy proxy;
    if ((!isEnabled()) || (this.host == null)) proxy = Proxy.NO_PROXY; else {
      // Installs these credentials as the JVM-wide default Authenticator, replacing any earlier
      // one, before building the HTTP proxy.
      Authenticator.setDefault(new ProxyAuthenticator(this.user, this.password));
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(this.host, this.port));
    }
    return proxy;
  }
}
