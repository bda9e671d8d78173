package com.inet.webserver;

import static com.inet.webserver.WebLog.LOG;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.webserver.acme.AcmeClient;
import com.inet.webserver.structure.CertificateStore;
import com.inet.webserver.structure.WebConfigKeys;
import com.inet.webserver.webconfig.WebConfig;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Settings for the listener server.
 */
@InternalApi
public class ListenerSettings
{
  /** The connection type plain. */
  public final static String CONNECTIONTYPE_PLAIN = "plain";

  /** The connection type secure. */
  public final static String CONNECTIONTYPE_SECURE = "secure";

  /** The connection type secure and plain. */
  public final static String CONNECTIONTYPE_PLAIN_AND_SECURE = "plain_and_secure";

  /**
   * Connectors in insertion order; checkDuplicate compares each new connector against this list.
   */
  private ArrayList<ListenerConnector> connectors = new ArrayList<>();

  /**
   * Create new settings. This construction is really a helper for test cases.
   */
  public ListenerSettings()
  {
    this( false, false, null );
  }

  /**
   * Create new settings.
   * 
   * @param loadFromConfiguration true if the current configuration should be used.
   * @param autodetectPort true if the port should automatically detect a free port by both system
   * @param bindAddresses the address to bind to. might be null
   */
  public ListenerSettings( boolean loadFromConfiguration, boolean autodetectPort, @Nullable String bindAddresses )
  {
    if( loadFromConfiguration )
    {
      configure( ConfigurationManager.getInstance().getCurrent(), autodetectPort, bindAddresses );
    }
  }

  /**
   * create the settings according to the given configuration.
   * 
   * @param configuration the configuration
   */
  public ListenerSettings( Configuration configuration )
  {
    configure( configuration, false, null );
  }

  /**
   * A null configuration leaves the settings without any connector.
   */
  private void configure( Configuration configuration, boolean autodetectPort, String bindAddresses )
  {
    if( configuration == null )
    {
      return;
    }
    String connectionType = configuration.get( ConfigKey.LISTENER_CONNECTION_TYPE.getKey(), ConfigKey.LISTENER_CONNECTION_TYPE.getDefault() );
    int port = getPlainPort( configuration );
    int portSSL = getSslPort( configuration );
    if( bindAddresses == null )
    {
      bindAddresses = configuration.get( ConfigKey.LISTENER_BIND_ADDRESS.getKey() );
    }
    // An empty bind address means all interfaces, represented as null.
    if( bindAddresses != null && bindAddresses.isEmpty() )
    {
      bindAddresses = null;
    }

    // Plain and secure connectors are created independently; a failure in one is logged and does
    // not block the other.
    if( CONNECTIONTYPE_PLAIN.equals( connectionType ) || CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connectionType ) )
    {
      // Standard plain connector
      try
      {
        addPlainConnector( port, shouldAutodetectPort( autodetectPort, configuration, false ), bindAddresses );
      }
      catch( IOException ex )
      {
        LOG.error( "Could not create plain connector." );
        LOG.error( ex );
      }
    }

    if( CONNECTIONTYPE_SECURE.equals( connectionType ) || CONNECTIONTYPE_PLAIN_AND_SECURE.equals( connectionType ) )
    {
      // SSL connector
      URL[] certURLs = getCertificateURLs( configuration );
      URL certURL = certURLs[0];
      URL privateKeyURL = certURLs[1];

      try
      {
        // With a missing certificate or key URL no secure connector is added and nothing is logged
        // here.
        if( certURL != null && privateKeyURL != null )
        {
          // Autodetection is decided from the SSL port setting.
          addSSLConnector( portSSL, shouldAutodetectPort( autodetectPort, configuration, true ), bindAddresses, certURL, privateKeyURL );
        }
      }
      catch( IOException ex )
      {
        LOG.error( "Could not create ssl connector." );
        LOG.error( ex );
      }
    }
  }

  /**
   * Get the url of the certificate and private key.
   *
   * @param configuration the configuration to use
   * @return an array with the certificate URL and the private key URL; each entry may be null
   */
  public static URL @Nonnull [] getCertificateURLs(@Nonnull Configuration configuration)
  {
    String certificateType = configuration.get(WebConfigKeys.CERTIFICATE_TYPE.getKey(), WebConfigKeys.CERTIFICATE_TYPE.getDefault());
    URL certURL = null;
    URL privateKeyURL = null;
    // Unknown certificate types fall to default and return two nulls, so no secure connector is
    // created.
    switch(certificateType)
    {
    case "fix.upload":
      certURL = CertificateStore.forCertificate().getContentUrl();
      privateKeyURL = CertificateStore.forPrivateKey().getContentUrl();
      break;
    case "letsencrypt":
    case "letsencrypt.dns":
      certURL = AcmeClient.getCertificateUrl();
      privateKeyURL = AcmeClient.getDomainKeyUrl();
      break;
    case "fix":
      String certPath = configuration.get(ConfigKey.LISTENER_SSL_CERTIFICATE.getKey());
      String keyPath = configuration.get(ConfigKey.LISTENER_SSL_PRIVATEKEY.getKey());

      // Try to open the certificate for the selected connector
      try
      {
        if( certPath != null && certPath.length() > 0)
        {
          certURL = IOFunctions.getFileURL( certPath );
        }
      }
      catch( IOException ex )
      {
        LOG.error("Could not open ssl certificate at '" + certPath + "'");
        LOG.error( ex );
      }

      // Try to open the private key for the selected connector
      try
      {
        if( keyPath != null && keyPath.length() > 0 )
        {
          privateKeyURL = IOFunctions.getFileURL( keyPath );
        }
      }
      catch( IOException ex )
      {
        LOG.error("Could not open ssl private key at '" + keyPath + "'");
        LOG.error( ex );
      }
      break;
    default:
      break;
    }
    return new URL[]{ certURL, privateKeyURL };
  }

  /**
   * Returns the live list, not a copy; changes by callers affect these settings.
   */
  ArrayList<ListenerConnector> getConnectors()
  {
    return connectors;
  }

  /**
   * Add a new plain connector on all interfaces.
   * 
   * @param port the port of the connection.
   * @throws IOException if another connector using this port was already added
   */
  public void addPlainConnector( int port ) throws IOException
  {
    addPlainConnector( port, false, null );
  }

  /**
   * Add a new plain connector on the given addresses.
   * 
   * @param port the port of the connection.
   * @param bindAddresses several addresses with "," or ";" as separator
   * @throws IOException if another connector using this port was already added
   */
  public void addPlainConnector( int port, @Nullable String bindAddresses ) throws IOException
  {
    addPlainConnector( port, false, bindAddresses );
  }

  /**
   * Add a new plain connector.
   * @param port the port of the connection
   * @param autodetectPort true to find free port automatically
   * @throws IOException if another connector using this port was already added
   */
  public void addPlainConnector( int port, boolean autodetectPort ) throws IOException
  {
    addPlainConnector( port, autodetectPort, null );
  }

  /**
   * Add a new plain connector.
   * 
   * @param port a port of the connection.
   * @param autodetectPort true to find free port automatically
   * @param bindAddresses several addresses with "," or ";" as separator
   * @throws IOException if another connector using this port was already added
   */
  public void addPlainConnector( int port, boolean autodetectPort, @Nullable String bindAddresses ) throws IOException
  {
    // Port 0 means "use the configured plain port", not an ephemeral port.
    if( port == 0 )
    {
      port = getPlainPort( ConfigurationManager.getInstance().getCurrent() );
    }
    for( String bindAddress : bindAddresses == null ? new String[] { null } : bindAddresses.split( "[,;]" ) )
    {
      ListenerConnector connector = new ListenerConnector( port, autodetectPort, bindAddress );
      // A duplicate throws after earlier addresses of the same call were already added, so the
      // list can stay partly filled.
      checkDuplicate( connector );
      connectors.add( connector );
    }
  }

  /**
   * Add a new secure connector.
   * 
   * @param port a port of the connection.
   * @param autodetectPort true to find free port automatically
   * @param bindAddresses several addresses with "," or ";" as separator
   * @param certificate the ssl certificate path.
   * @param privateKey the ssl private key path.
   * @throws IOException if certificate or private key are not valid or another connector using this port was already added
   */
  public void addSSLConnector( int port, boolean autodetectPort, @Nullable String bindAddresses, URL certificate, URL privateKey )
      throws IOException
  {
    if( port == 0 )
    {
      port = getSslPort( ConfigurationManager.getInstance().getCurrent() );
    }
    for( String bindAddress : bindAddresses == null ? new String[] { null } : bindAddresses.split( "[,;]" ) )
    {
      ListenerConnector connector = new ListenerConnector( port, autodetectPort, bindAddress, certificate, privateKey );
      checkDuplicate( connector );
      connectors.add( connector );
    }
  }

  private void checkDuplicate( ListenerConnector newConnector ) throws IOException
  {
    for( ListenerConnector oldConnector : connectors )
    {
      // Connectors with autodetection are never duplicates, because their port may still move.
      // Plain and secure connectors are compared alike.
      if( !newConnector.isAutodetectPort() && newConnector.getPort() == oldConnector.getPort() )
      {
        // Null-safe comparison: two null bind addresses both mean all interfaces and clash.
        if( newConnector.getBindAddress() == null
            ? oldConnector.getBindAddress() == null
            : newConnector.getBindAddress().equals( oldConnector.getBindAddress() ) )
        {
          throw new IOException( "A connector with the port '" + newConnector.getPort() + "' was already added for bindAddress '"
              + newConnector.getBindAddress() + "'." );
        }
      }
    }
  }

  /**
   * Get the plain port from the environment or configuration, or the application's default port.
   * 
   * @param configuration the configuration
   * @return the plain port
   */
  public static int getPlainPort( Configuration configuration )
  {
    return getPort( false, configuration );
  }

  /**
   * Get the SSL port from the environment or configuration, or a default derived from the plain port.
   * 
   * @param configuration the configuration
   * @return the SSL port
   */
  public static int getSslPort( Configuration configuration )
  {
    return getPort( true, configuration );
  }

  /**
   * Get the plain or SSL port from the environment or configuration, or its default.
   *
   * @param ssl the the servers protocol type
   * @param configuration the configuration
   * @return the port
   */
  public static int getPort( boolean ssl, Configuration configuration )
  {
    String port = getPortSetting(ssl, configuration);
    try
    {
      // A missing setting becomes "NaN" so it takes the same parse-failure path as an invalid
      // value.
      int i = Integer.parseInt( Objects.requireNonNullElse( port, "NaN" ) );
      if( i > 0 && i <= WebConfig.MAX_PORT )
      {
        return i;
      }
    }
    catch( Exception e )
    {
      // ignore wrong setting
    }
    // The SSL default keeps the plain port's thousands and ends in 443, e.g. plain 9000 gives 9443
    // and plain 80 gives 443.
    return ssl ? ListenerSettings.getPlainPort( configuration ) / 1000 * 1000 + 443 : ApplicationDescription.get().getDefaultPort();
  }


  /**
   * Check if the current setting of the port should converted into a autodetect port.
   * The check is done when the setting is empty or the port is wrong.
   *
   * @param autodetectPort the current autodetect setting
   * @param configuration the configuration
   * @param ssl false to check only plain port
   * @return the new autodetect port setting
   */
  private static boolean shouldAutodetectPort(boolean autodetectPort, Configuration configuration, boolean ssl)
  {
    // Must parse the same way as getPort so that an invalid port falls back to the default port
    // and also turns on autodetection.
    String port = getPortSetting(ssl, configuration);
    try
    {
      int i = Integer.parseInt( Objects.requireNonNullElse( port, "NaN" ) );
      if( i > 0 && i <= WebConfig.MAX_PORT )
      {
        return autodetectPort;
      }
    }
    catch( Exception e )
    {
      // ignore wrong setting
    }
    return true;
  }

  private static @Nullable String getPortSetting(boolean ssl, Configuration configuration)
  {
    // Environment variables override the configuration; an empty variable counts as unset.
    String port = System.getenv(ssl ? "inet_https_port" : "inet_http_port" );
    if( StringFunctions.isEmpty( port ) )
    {
      port = configuration.get( (ssl ? ConfigKey.LISTENER_SSL_PORT : ConfigKey.LISTENER_PORT).getKey() );
    }
    return port;
  }

}
