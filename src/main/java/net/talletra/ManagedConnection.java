/*
 * Owns at most one channel connector to an endpoint source, opening it on demand and keeping the
 * last failure as a DeadlineException that is rethrown until it reports itself expired. Opening
 * tries a configured proxy when enabled, then a direct connection, then, when proxies are allowed,
 * proxies found by a proxy search; the first working discovered proxy is saved back to the
 * settings. Callers drive the link through connectOrDispatch, which polls I/O when connected or
 * hands this connection to a Registrar otherwise, and through disconnectIfIdle, which closes it 30
 * seconds after the last successful poll.
 */
package net.talletra;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.btr.proxy.search.ProxySearch;
import app.common.HelloMessage;
import app.crypto.PublicKey;
import app.security.SymmetricKey;
import io.selector.DriverClient;
import io.selector.Registrar;
import network.EndpointSource;
import rpc.errors.DeadlineException;
import rpc.errors.ProxyAuthException;
import rpc.errors.ShortDeadlineException;
import sys.ArrayUtils;
import sys.Time;
import transport.PacketReader;
import transport.PacketSender;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.List;

public class ManagedConnection
{
  private static final Logger log = LoggerFactory.getLogger(ManagedConnection.class);

  private ChannelConnector connection;
  /**
   * Set only after a successful poll in connectOrDispatch; keepAlive leaves it alone, so
   * keep-alive polls don't hold off disconnectIfIdle.
   */
  private long lastUsedNanos;
  private long creationNanos;
  /**
   * Last failure; getError clears it once expired, and while it is set openConnection and
   * connectOrDispatch throw it instead of trying.
   */
  private DeadlineException error = null;

  private SocketAddress connectedAddress;
  private final EndpointSource host;

  public ManagedConnection(EndpointSource host, boolean hintedOnline)
  {
    this.host = host;
    // Starting with an error makes open attempts fail until that error expires.
    if (!hintedOnline)
      this.error = new DeadlineException("Hinted offline");
  }

  /**
   * Opening waits for the connection, so an interrupt comes out of the connectors (undeclared
   * there) as InterruptedException.
   */
  public final ChannelConnector connect(PacketSender paramPacketSender, PacketReader paramPacketReader)
    throws DeadlineException, InterruptedException
  {
    if (this.connection == null) {
      // Cleared first, so a failed open leaves no address from an earlier connection.
      this.connectedAddress = null;
      this.connection = openConnection(paramPacketSender, paramPacketReader);
      this.connectedAddress = this.connection.getRemoteAddress();
    }
    return this.connection;
  }

  private ChannelConnector openConnection(PacketSender paramPacketSender, PacketReader paramPacketReader)
    throws DeadlineException
  {
    // A stored, unexpired failure stops the attempt before any socket work.
    DeadlineException localDeadlineException = getError();
    if (localDeadlineException != null) throw localDeadlineException;
    try
    {
      this.creationNanos = Time.nanoTime();
      ProxySettings localProxySettings = this.host.getProxySettings();
      IOException failure;
      try {
        if (localProxySettings != null) {
          if (localProxySettings.isEnabled()) {
            try {
              // A failing configured proxy is dropped silently and the direct attempt runs next.
              return new ProxyChannelConnector(paramPacketReader, paramPacketSender, localProxySettings, this.host);
            }
            catch (IOException localIOException2) {
            }
          }
        }
        return new ChannelConnector(paramPacketReader, paramPacketSender, this.host);
      } catch (IOException localIOException1) {
        // Kept as the reported cause unless the proxy search ends in a ProxyAuthException.
        failure = localIOException1;
      }
      // The proxy search runs only after the direct attempt failed and when proxy use isn't set to
      // never; other I/O failures of the search are ignored, so the direct failure is reported.
      if ((localProxySettings != null) && (localProxySettings.isAllowed()))
        try {
          return connectViaProxy(paramPacketReader, paramPacketSender, localProxySettings);
        } catch (ProxyAuthException localProxyAuthException) {
          failure = localProxyAuthException;
        }
        catch (IOException localIOException3)
        {
        }
      // Both the endpoint source's failure record and this connection's stored error are set.
      this.host.recordFailure();
      throw setError(new DeadlineException("Could not connect to " + this.host.getName() + " at " + ArrayUtils.joinLimited(this.host.getEndpoints(), 3), failure));
    }
    catch (UnresolvedAddressException localUnresolvedAddressException) {
      // An unresolved address is stored as the error but not recorded against the host.
      throw setError(new DeadlineException(localUnresolvedAddressException));
    }
    catch (ShortDeadlineException localShortDeadlineException)
    {
      // A ShortDeadlineException is stored wrapped and also recorded as a host failure.
      DeadlineException localFailure = setError(new DeadlineException(localShortDeadlineException));
      this.host.recordFailure();
      throw localFailure;
    }
  }

  /**
   * Asks the proxy selector which proxies reach the first endpoint over https and tries each
   * socket-address candidate in turn, skipping NO_PROXY and any candidate equal to the passed
   * settings in mode, host and port. The first connector that opens wins and its settings are
   * saved; if none opens, the last failure is thrown, or "no proxy found" when there was no
   * candidate.
   */
  private ChannelConnector connectViaProxy(PacketReader paramPacketReader, PacketSender paramPacketSender, ProxySettings paramProxySettings)
    throws IOException, ShortDeadlineException
  {
    ChannelConnector connector = null;
    ProxySettings localWorkingSettings = null;
    IOException failure = new IOException("no proxy found");

    ProxySelector localProxySelector = findProxySelector(paramProxySettings.isLegacyWindows());
    // A null selector leaves no candidates, so the default failure is thrown.
    if (localProxySelector != null)
      try {
        List localList = localProxySelector.select(new URI("https://" + this.host.getEndpoints()[0].getHostAddress()));
        Iterator localIterator = localList.iterator();
        while (localIterator.hasNext()) {
          Proxy localProxy = (Proxy)localIterator.next();
          log.debug("found proxy setting: {}", localProxy);
          if ((!localProxy.equals(Proxy.NO_PROXY)) && ((localProxy.address() instanceof InetSocketAddress)))
          {
            ProxySettings localProxySettings = paramProxySettings.withAddress((InetSocketAddress)localProxy.address());
            if (paramProxySettings.equals(localProxySettings)) {
              continue;
            }
            try
            {
              connector = new ProxyChannelConnector(paramPacketReader, paramPacketSender, localProxySettings, this.host);
              localWorkingSettings = localProxySettings;
              break;
            } catch (IOException localIOException3) {
              // Once a ProxyAuthException is held it is kept over later failures, so the caller
              // still sees the credentials problem.
              if (!(failure instanceof ProxyAuthException))
                failure = localIOException3;
              log.debug("");
            }
          }
        }
      } catch (URISyntaxException localURISyntaxException) {
        throw new RuntimeException(localURISyntaxException);
      }
    if (connector == null)
    {
      throw failure;
    }
    try
    {
      // Saving is best effort: a failure is logged and the working connector is still returned.
      localWorkingSettings.save();
    } catch (IOException localIOException2) { log.warn("Could not save settings", localIOException2); }

    return connector;
  }

  /**
   * Builds a selector from the ProxySearch library with the Java, Firefox, IE (only on legacy
   * Windows), operating-system default and environment-variable strategies, added in that order.
   * Runtime exceptions from the library are turned into DeadlineException, so callers fail as on
   * any connect failure.
   */
  private static ProxySelector findProxySelector(boolean paramBoolean)
    throws DeadlineException
  {
    try
    {
      ProxySearch localProxySearch = new ProxySearch();
      localProxySearch.addStrategy(ProxySearch.Strategy.JAVA);
      localProxySearch.addStrategy(ProxySearch.Strategy.FIREFOX);
      if (paramBoolean) {
        localProxySearch.addStrategy(ProxySearch.Strategy.IE);
      }
      localProxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
      localProxySearch.addStrategy(ProxySearch.Strategy.ENV_VAR);
      return localProxySearch.getProxySelector();
    } catch (NullPointerException localNullPointerException) {
      throw new DeadlineException("Error in proxy library", localNullPointerException);
    } catch (IllegalArgumentException localIllegalArgumentException) {
      throw new DeadlineException("Could not parse proxy settings", localIllegalArgumentException);
    }
    catch (StringIndexOutOfBoundsException localStringIndexOutOfBoundsException)
    {
      throw new DeadlineException("Could not parse proxy settings", localStringIndexOutOfBoundsException);
    }
  }

  private synchronized DeadlineException setError(DeadlineException paramDeadlineException)
  {
    this.error = paramDeadlineException;
    return paramDeadlineException;
  }

  /**
   * Clearing an expired error here is what lets a later connect try again.
   */
  public final synchronized DeadlineException getError()
  {
    DeadlineException localDeadlineException = this.error;
    if ((localDeadlineException != null) && (localDeadlineException.isExpired())) {
      return this.error = null;
    }
    return localDeadlineException;
  }

  public final boolean isConnected()
  {
    return this.connection != null ? this.connection.isConnected() : false;
  }

  public final void keepAlive()
    throws DeadlineException
  {
    // Polls only when connected; a poll failure becomes the stored error, which blocks reopening
    // until it expires.
    if (isConnected()) try {
        this.connection.pollIo();
      } catch (IOException localIOException) {
        throw setError(new DeadlineException("Last connected to: " + this.connectedAddress, localIOException));
      }
  }

  /**
   * Fails fast on a stored error, then polls the open connection and marks it used, or registers
   * this connection with the Registrar when not connected. Interrupts seen as
   * InterruptedIOException or ClosedByInterruptException come out as InterruptedException with
   * that cause and are not stored; other I/O failures are stored as the error.
   */
  public final void connectOrDispatch(DriverClient paramDriverClient, Registrar paramRegistrar, PacketSender paramPacketSender, PacketReader paramPacketReader)
    throws DeadlineException, InterruptedException
  {
    DeadlineException localDeadlineException = getError();
    if (localDeadlineException != null) {
      throw localDeadlineException;
    }if (isConnected()) {
      try {
        this.connection.pollIo();
        this.lastUsedNanos = Time.nanoTime();
      }
      catch (InterruptedIOException localInterruptedIOException) {
        throw ((InterruptedException)new InterruptedException().initCause(localInterruptedIOException));
      }
      catch (ClosedByInterruptException localClosedByInterruptException) {
        throw ((InterruptedException)new InterruptedException().initCause(localClosedByInterruptException));
      } catch (IOException localIOException) {
        throw setError(new DeadlineException("Last connected to: " + this.connectedAddress, localIOException));
      }
    } else
      paramRegistrar.register(paramDriverClient, this, paramPacketSender, paramPacketReader);
  }

  public final void disconnectIfIdle()
  {
    // 30,000,000,000 ns is 30 seconds since the last successful poll in connectOrDispatch.
    if (Time.nanoTime() - this.lastUsedNanos > 30000000000L)
      closeConnection();
  }

  public final void closeConnection()
  {
    if (this.connection != null) {
      this.connection.closeChannel();
      // Dropping the reference makes the next connect open a new connector.
      this.connection = null;
    }
  }

  /**
   * Needs an open connection; builds a hello from the host's certificate, the given key and the
   * host's default name only when the connector's claimFirst returns true, and returns null
   * otherwise.
   */
  public final HelloMessage createChannel(SymmetricKey paramSymmetricKey)
  {
    HelloMessage localHelloMessage = null;
    if (this.connection.claimFirst()) {
      PublicKey cert = this.host.getCertificate();
      String str = this.host.getDefaultName();
      localHelloMessage = new HelloMessage(cert, paramSymmetricKey, str);
    }
    return localHelloMessage;
  }

  @Override
  public String toString()
  {
    String str = this.connection == null ? "not bound" : this.connection.toString();
    return str + ", " + this.error + ", last channel creation: " + Time.formatDuration(Time.nanoTime() - this.creationNanos) + ", last connected to: " + this.connectedAddress;
  }
}
