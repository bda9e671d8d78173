package com.inet.webserver;

import static com.inet.webserver.WebLog.LOG;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.webserver.structure.WebServerStructureProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.ssl.X509;

/**
 * Description of a listener connector (e.g. for http or https)
 */
@InternalApi
public class ListenerConnector
{
  private String connectorType;

  private int port;

  private String bindAddress;

  private SslCertificateReader sslCertificateReader;

  private boolean autodetectPort;

  private SslContextFactory sslContextFactory;

  /**
   * Empty string marks "URL not computed yet"; null marks "computed, no certificate-based URL
   * found", so the two must stay distinct.
   */
  private String cachedUrl = "";

  /**
   * Create a connector with the given port and connector_type plain.
   * 
   * @param port the port to listen
   * @param autodetectPort true if the port should automatically detect a free port by both system
   * @param bindAddress the address to bind to
   */
  public ListenerConnector( int port, boolean autodetectPort, String bindAddress )
  {
    this.port = port;
    this.autodetectPort = autodetectPort;
    this.bindAddress = bindAddress;
    this.connectorType = "plain";
  }

  /**
   * Create a connector with the given port and connector_type secure.
   * 
   * @param port the port to listen
   * @param autodetectPort true if the port should automatically detect a free port by both system
   * @param bindAddress the address to bind to
   * @param certificate the ssl certificate
   * @param privateKey the ssl private key
   * @throws IOException is thrown when certificate or private key are not valid.
   */
  public ListenerConnector( int port, boolean autodetectPort, String bindAddress, URL certificate, URL privateKey ) throws IOException
  {
    this.port = port;
    this.autodetectPort = autodetectPort;
    this.bindAddress = bindAddress;

    // Both validation blocks below must succeed, otherwise the constructor throws and no secure
    // connector exists with a half-usable reader.
    SslCertificateReader reader = new SslCertificateReader( certificate, privateKey );
    this.sslCertificateReader = reader;
    this.connectorType = "secure";

    // validate certificate and private key
    try
    {
      Collection certificates = reader.getCertificates();
      if( certificates == null || certificates.size() == 0 )
      {
        throw new IOException( "No SSL certificate." );
      }
    }
    catch( GeneralSecurityException e )
    {
      throw new IOException( "Certificate not valid.", e );
    }

    try
    {
      if( reader.getPrivateKey() == null )
      {
        throw new IOException( "No private key." );
      }
    }
    catch( GeneralSecurityException e )
    {
      throw new IOException( "Private key not valid. Needs to be a PKCS8 encoded key.", e );
    }

  }

  /**
   * True if port was configured as autodetectPort.
   * 
   * @return true if the port was configured as autodetectPort.
   */
  public boolean isAutodetectPort()
  {
    return autodetectPort;
  }

  /**
   * The address to bind to.
   * 
   * @return the bind address (may be null)
   */
  public String getBindAddress()
  {
    return bindAddress;
  }

  /**
   * The port this connector listens to.
   * 
   * @return the port
   */
  public int getPort()
  {
    return port;
  }

  /**
   * The type of connector. The return values are {@link ListenerSettings#CONNECTIONTYPE_SECURE ListenerSettings.CONNECTIONTYPE_SECURE}
   * or {@link ListenerSettings#CONNECTIONTYPE_PLAIN ListenerSettings.CONNECTIONTYPE_PLAIN}.
   * 
   * @return the type
   */
  public String getType()
  {
    return connectorType;
  }

  /**
   * A reader to the ssl information.
   * 
   * @return the reader
   */
  public SslCertificateReader getSslCertificateReader()
  {
    // Only the secure constructor sets the reader, so plain connectors always fail here instead of
    // returning null.
    if( sslCertificateReader == null )
    {
      throw new IllegalArgumentException( "This connector must be of type 'secure' to provide a ssl certificate reader." );
    }
    return sslCertificateReader;
  }

  /** 
   * Scans for a free port, starting at the given port, if autodetectPort is true.
   * A port counts as free if a server socket can be opened on it and no connection to it on 127.0.0.1 succeeds.
   * The found port becomes the port of this connector.
   * 
   * @param initialPort the first port to check
   * @return true, if a free port was detected
   */
  @SuppressFBWarnings(value = { "UNENCRYPTED_SERVER_SOCKET", "UNENCRYPTED_SOCKET" }, justification = "only free port scan")
  public boolean detectFreePort( int initialPort )
  {
    if( autodetectPort )
    {
      // Scans from initialPort up to 64999; an initialPort of 65000 or more finds nothing and
      // returns false.
      for( int i = initialPort; i < 65000; i++ )
      {
        try
        {
          // Binding succeeds only if no local socket holds the port on the wildcard address.
          new ServerSocket( i ).close();
          try
          {
            // A successful connect means something still answers on IPv4 loopback even though the
            // bind worked, so the port is skipped.
            new Socket( "127.0.0.1", i ).close();
            // the port is already used on IPV4
          }
          catch( IOException e )
          {
            // The connect failed, so the port is taken as free and becomes this connector's port.
            port = i;
            return true;
          }
        }
        catch( IOException ex )
        {
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Add a SSL context factory.
   * 
   * @param sslContextFactory the factory
   */
  void setSslContextFactory( SslContextFactory sslContextFactory )
  {
    this.sslContextFactory = sslContextFactory;
  }

  /**
   * The URL for this connector.
   * 
   * @param required if true a url will be calculated or returned even if certificate check failed.
   * @return the url or null (only if 'required' was false)
   */
  String getUrl( boolean required )
  {
    // The certificate lookup runs once; later calls reuse the cached result or fall back depending
    // on 'required'.
    if( "".equals( cachedUrl ) )
    {
      // never initialized before
      if( sslContextFactory != null )
      {
        try
        {
          // Only the first alias is used; an empty alias set throws here and is handled by the
          // generic catch below.
          String alias = sslContextFactory.getAliases().iterator().next();
          @SuppressWarnings("resource")
          X509 x509 = sslContextFactory.getX509( alias );
          // Throws CertificateException for an untrusted chain, which skips every hostname match
          // and ends in the certificate error branch.
          SslCertificateReader.verifyTrustChain( getSslCertificateReader().getCertificates() );

          // get name from certificate
          Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
          String serverUrl = ConfigKey.SERVER_URL.getCurrent();
          if( !StringFunctions.isEmpty( serverUrl ) )
          {
            String hostname = new URL( serverUrl ).getHost();
            // The configured server URL host wins over interface names when the certificate covers
            // it.
            if( x509.matches( hostname ) )
            {
              return cachedUrl = buildUrl( true, hostname, port );
            }
          }
          List<InetAddress> addresses = new ArrayList<>();
          while( nis.hasMoreElements() )
          {
            NetworkInterface net = nis.nextElement();
            if( net.isUp() )
            {
              Enumeration<InetAddress> inetAddresses = net.getInetAddresses();
              while( inetAddresses.hasMoreElements() )
              {
                addresses.add( inetAddresses.nextElement() );
              }
            }
          }
          // The lookups run in parallel and the first match stops the search, so with several
          // matching names either one may end up cached.
          if( addresses.parallelStream().anyMatch( address -> {
            try
            {
              String canonicalHostName = NetworkFunctions.getCanonicalHostName( address );
              if( x509.matches( canonicalHostName ) )
              {
                // Written from a worker thread; anyMatch returning true ensures a value has been
                // stored before the read below.
                cachedUrl = buildUrl( true, canonicalHostName, port );
                return true;
              }
            }
            catch( Throwable exc )
            {
              LOG.error( exc );
            }
            return false;
          } ) )
          {
            return cachedUrl;
          }
        }
        catch( CertificateException exc )
        {
          // provide more information if the certificate is not valid
          ConfigValidationMsg msg = WebServerStructureProvider.createCertificateErrorMessage( exc, Locale.getDefault(),
                                                                                              ConfigKey.LISTENER_SSL_CERTIFICATE );
          if( msg.getType() == ConfigValidationMsg.Type.Warning )
          {
            // this should be visible on the startup
            LOG.error( msg.getMsg() );
          }
          else
          {
            // if unknown type then log the exception itself
            LOG.error( exc );
          }
        }
        catch( Exception exc )
        {
          LOG.error( exc );
        }
        // For optional callers a failed lookup is cached as null, so later optional calls return
        // null without retrying.
        if( !required )
        {
          // it is not required so do not use a fallback
          cachedUrl = null;
          return null;
        }
      }
    }
    else if( !required || cachedUrl != null)
    {
      return cachedUrl;
    }
    // use default calculation
    return buildUrl( "secure".equals( connectorType ), bindAddress == null ? "localhost" : bindAddress, port );
  }

  private static @Nonnull String buildUrl(boolean secure, String hostname, int port)
  {
    StringBuilder url = new StringBuilder( secure ? "https://" : "http://" );
    url.append( hostname );
    if( secure && port == 443 || !secure && port == 80 )
    {
      // use default schema ports if possible to clean up the URL
    }
    else
    {
      url.append( ':' );
      url.append( port );
    }
    return url.toString();
  }

}
