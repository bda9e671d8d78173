/*
 * Builds an embedded Jetty server from a list of listener descriptions. configureServer creates
 * one network connector per listener, either plain HTTP or TLS with optional HTTP/2 over ALPN and
 * an optional plugin-provided HTTP/3 connector. It then sizes the shared thread pool from the
 * connector counts and wires one servlet context per non-HTTP/3 connector behind a gzip
 * compression handler and an optional client IP filter. TLS context factories and HTTP/3
 * connectors are kept in static lists so reloadCertificates can swap keys without an instance, and
 * stopServer empties them. configureServer must run before startServer, because each context is
 * bound to a connector that must already exist.
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.ExpandableServletContextListener;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginDispatcherServlet;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.logging.PluginDispatcherEventLog;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.internal.WebServerInfoImpl;
import com.inet.webserver.structure.WebConfigKeys;

import jakarta.servlet.MultipartConfigElement;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.KeyManagerFactory;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.compression.gzip.GzipCompression;
import org.eclipse.jetty.compression.server.CompressionConfig;
import org.eclipse.jetty.compression.server.CompressionHandler;
import org.eclipse.jetty.ee11.servlet.ErrorHandler;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.ee11.websocket.jakarta.server.config.JakartaWebSocketServletContainerInitializer;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.UriCompliance;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.WindowRateControl;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.AbstractNetworkConnector;
import org.eclipse.jetty.server.ConnectionMetaData;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.InetAccessHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.util.compression.DeflaterPool;
import org.eclipse.jetty.util.compression.InflaterPool;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Jetty server with the connectors and handlers of the web server.
 */
public class WebServer extends Server
{

  /**
   * Listener descriptions from the constructor; configureServer walks them in order and creates
   * exactly one TCP connector for each.
   */
  private ArrayList<ListenerConnector> listenerConnectors;

  private static final ConfigValue<Integer> maxConcurrentRequests = new ConfigValue<>( ConfigKey.MAX_CONCURRENT_REQUESTS );

  private static final ConfigValue<Integer> maxHttpRequests = new ConfigValue<>( ConfigKey.MAX_HTTP_REQUESTS );

  private static final ConfigValue<Boolean> http2Enabled = new ConfigValue<>( WebConfigKeys.HTTP2_ENABLED );

  /**
   * Context path given to every servlet context; it is read once per connector while
   * configureServer builds the contexts.
   */
  static final ConfigValue<String> listenerContext = new ConfigValue<>( WebConfigKeys.LISTENER_CONTEXT );

  /**
   * Static so that reloadCertificates can reach every TLS factory without a server instance;
   * createConnector adds one per secure listener and stopServer empties the list, otherwise
   * entries accumulate across repeated configurations.
   */
  private static final ArrayList<SslContextFactory> sslContextFactories = new ArrayList<>();

  /**
   * Connectors returned by the HTTP/3 plugin factory; configureServer gives them no servlet
   * context, and reloadCertificates restarts them after the key stores change.
   */
  private static final ArrayList<Connector> http3Connectors = new ArrayList<>();

  /**
   * Creates a new instance of <code>WebServer</code>.
   *
   * @param listenerConnectors
   *            list of all listener connectors
   */
  public WebServer( ArrayList<ListenerConnector> listenerConnectors )
  {
    super();
    this.listenerConnectors = listenerConnectors;
  }

  /**
   * Configure the server.
   *
   * @throws IOException
   *             if a connector can't be created
   */
  public void configureServer() throws IOException
  {
    // Acceptors are a quarter and selectors half of the processor count, clamped to 1..2 and 1..4.
    // Example: 8 processors give 2 acceptors and 4 selectors; 2 processors give 0 and 1, raised to
    // 1 and 1.
    int processors = Runtime.getRuntime().availableProcessors();
    int acceptors = processors / 4;
    int selectors = processors / 2;
    acceptors = Math.max( 1, Math.min( 2, acceptors ) );
    selectors = Math.max( 1, Math.min( 4, selectors ) );
    int acceptorsOfAllConnectors = 0;
    int selectorsOfAllConnectors = 0;
    for( ListenerConnector listenerConnector : listenerConnectors )
    {
      try
      {
        // The totals grow only after a connector was created; a GeneralSecurityException from key
        // loading is wrapped in an IOException and aborts the whole configuration. HTTP/3
        // connectors are not counted in these totals.
        createConnector( listenerConnector, acceptors, selectors );
        acceptorsOfAllConnectors += acceptors;
        selectorsOfAllConnectors += selectors;
      }
      catch( GeneralSecurityException e )
      {
        throw new IOException( e );
      }
    }
    // Acceptor and selector threads are held by their connectors, so they are added on top of the
    // request limit. Example: a limit of 50 with two connectors of 2 acceptors and 4 selectors
    // gives 50 + 4 + 8 = 62 threads.
    int threadsMax = maxHttpRequests.get() + acceptorsOfAllConnectors + selectorsOfAllConnectors;

    // The cast relies on the pool that the no-argument Server constructor creates being a
    // QueuedThreadPool.
    QueuedThreadPool threadPool = (QueuedThreadPool)getThreadPool();
    // Floor for a zero or negative configured limit: at least two threads stay free for request
    // work beyond the connector threads.
    threadsMax = Math.max( threadsMax, 2 + acceptorsOfAllConnectors + selectorsOfAllConnectors );
    threadPool.setMaxThreads( threadsMax );

    // Idle pool threads are released after 10 seconds.
    threadPool.setIdleTimeout( 10 * 1000 );

    // Handler chain built below: compression handler, then this collection holding one context per
    // connector; an IP access handler may later be put in front of both.
    ContextHandlerCollection contextHandler = new ContextHandlerCollection();
    // configure compression 
    GzipCompression gzip = new NoPoolGzipCompression();
    // Responses under 256 bytes are sent uncompressed, since gzip overhead outweighs the saving
    // there.
    gzip.setMinCompressSize( 256 );
    CompressionConfig config = CompressionConfig.builder().defaults()
        .compressIncludeMethod( "GET" )
        .compressIncludeMethod( "POST" )
        // installer packages and archives are not compressed
        .compressExcludeMimeType( "application/x-msi" )
        .compressExcludeMimeType( "application/x-apple-diskimage" )
        .compressExcludeMimeType( "application/x-redhat-package" )
        .compressExcludeMimeType( "application/vnd.debian.binary-package" )
        .compressExcludeMimeType( "application/java-archive" )
        .build();
    // The configuration is registered for the root path, so it applies to every request; the
    // compression handler wraps the context collection and becomes the server's handler.
    CompressionHandler compressionHandler = new CompressionHandler();
    compressionHandler.putCompression( gzip );
    compressionHandler.putConfiguration( "/", config );
    compressionHandler.setHandler( contextHandler );
    setHandler( compressionHandler );
    // Listeners and the dispatcher servlet are created once and shared by all contexts, so any
    // state they keep is common to every port.
    ExpandableServletRequestListener requestListener = new ExpandableServletRequestListener();
    ExpandableHttpSessionListener sessionListener = new ExpandableHttpSessionListener();
    ExpandableServletContextListener contextListener = new ExpandableServletContextListener();
    final PluginDispatcherServlet pluginDispatcherServlet = new PluginDispatcherServlet();
    // One error handler shared by every context; it logs requests that failed with an exception
    // and then renders the normal error page.
    ErrorHandler errorHandler = new ErrorHandler()
    {
      @Override
      public boolean errorPageForMethod( String method )
      {
        // Error pages are produced for every HTTP method, not only the default subset.
        return true;
      }

      @Override
      public boolean handle( Request request, Response response, Callback callback ) throws Exception
      {
        // Only failures carrying a servlet exception are logged. A status of 400 or more goes to
        // the event log with the request details; lower statuses log the throwable directly. If
        // building the event entry throws, both throwables are logged instead.
        Throwable throwable = (Throwable)request.getAttribute( "jakarta.servlet.error.exception" );
        if( throwable != null )
        {
          int status = response.getStatus();
          if( status >= 400 )
          {
            try
            {
              HttpURI httpURI = request.getHttpURI();
              HttpFields header = request.getHeaders();
              SocketAddress socketAddress = request.getConnectionMetaData().getRemoteSocketAddress();
              String hostname = null;
              // The remote host is only known for IP socket addresses; otherwise null is passed to
              // the event log.
              if( socketAddress instanceof InetSocketAddress )
              {
                hostname = ((InetSocketAddress)socketAddress).getHostString();
              }
              PluginDispatcherEventLog.Webserver.log( status,
                                                      httpURI.getPort(),
                                                      httpURI.getPath(),
                                                      httpURI.getQuery(),
                                                      request.getMethod(),
                                                      header.get( HttpHeader.CONTENT_TYPE ),
                                                      header.getLongField( HttpHeader.CONTENT_LENGTH ),
                                                      hostname,
                                                      header.get( HttpHeader.USER_AGENT ) );
            }
            catch( Throwable e )
            {
              WebLog.LOG.error( throwable );
              WebLog.LOG.info( e );
            }
          }
          else
          {
            WebLog.LOG.error( throwable );
          }
        }
        // Default handling still runs in every case, so the client always receives the error page.
        return super.handle( request, response, callback );
      }
    };
    // Error pages never contain stack traces.
    errorHandler.setShowStacks( false );
    for( Connector connector : getConnectors() )
    {
      // Any HTTP/3 connector present in the server's connector list is skipped, so it gets no
      // servlet context of its own.
      if( http3Connectors.contains( connector ) )
      {
        // no context for HTTP/3 connectors
        continue;
      }

      // SESSIONS enables session handling. The startContext override adds the shared request
      // listener before the context starts, so the listener is in place before the first request.
      ServletContextHandler servletContextHandler = new ServletContextHandler( ServletContextHandler.SESSIONS )
      {

        @Override
        protected void startContext() throws Exception
        {
          getServletContext().addListener( requestListener );
          super.startContext();
        }

      };

      // set context values
      servletContextHandler.setDisplayName( "Jetty" ); //$NON-NLS-1$
      // All contexts share the same path; they are kept apart by connector through the virtual
      // host set below.
      servletContextHandler.setContextPath( listenerContext.get() );
      servletContextHandler.getServletContext().setAttribute( "jakarta.servlet.context.tempdir",
                                                              new File( System.getProperty( "java.io.tmpdir" ) ) );
      // The empty path makes the base resource the process working directory.
      servletContextHandler.setBaseResourceAsPath( Path.of( "" ) );
      servletContextHandler.setErrorHandler( errorHandler );

      // Sessions expire after 1800 seconds (30 minutes) without activity, and session cookies are
      // HTTP-only.
      servletContextHandler.getSessionHandler().setMaxInactiveInterval( 30 * 60 );
      servletContextHandler.getSessionHandler().getSessionCookieConfig().setHttpOnly( true );
      // Default SameSite attribute for cookies, taken from configuration through sameSiteValue.
      servletContextHandler.getServletContext().setAttribute( "org.eclipse.jetty.cookie.sameSiteDefault", sameSiteValue() );

      servletContextHandler.getSessionHandler().addEventListener( sessionListener );
      servletContextHandler.addEventListener( contextListener );
      // Form content size is effectively unlimited.
      servletContextHandler.setMaxFormContentSize( Integer.MAX_VALUE );

      // set the servlets
      JakartaWebSocketServletContainerInitializer.configure( servletContextHandler, null );
      // A single dispatcher servlet mapped to "/" receives every path not claimed by WebSocket
      // endpoints.
      ServletHolder servletHolder = new ServletHolder( pluginDispatcherServlet );
      servletContextHandler.addServlet( servletHolder, "/" ); //$NON-NLS-1$
      // Multipart arguments: location left empty, no per-file limit (-1), request limit
      // Integer.MAX_VALUE, and a threshold of 0, so every uploaded part is written to disk.
      servletHolder.getRegistration().setMultipartConfig(
                                                          new MultipartConfigElement( "", -1, Integer.MAX_VALUE, 0 ) );

      // a unique session cookie name per port
      servletContextHandler.setInitParameter(
                                              "org.eclipse.jetty.session.SessionCookie",
                                              "SESSIONID" + ((AbstractNetworkConnector)connector).getPort() );

      // use only a certain connector
      servletContextHandler.setVirtualHosts( List.of( "@" + connector.getName() ) );

      // The "@" plus connector name virtual host restricts the context to requests arriving on
      // that connector; createConnector names connectors after their port.
      contextHandler.addHandler( servletContextHandler );
    }
    // Optional start property listing allowed client addresses, separated by commas or semicolons.
    // When it is set, the access handler wraps the current chain, so blocked requests never reach
    // compression or the contexts.
    String clientIPs = ServerPluginManager.getInstance().getStartProperties().getProperty( "clientIP" );
    if( clientIPs != null )
    {
      InetAccessHandler accessHandler = new InetAccessHandler()
      {
        @Override
        protected boolean onConditionsNotMet( Request request, Response response, Callback callback ) throws Exception
        {
          // Each rejection is written to standard output and to the web log before the default
          // rejection response is sent.
          String message = "Access blocked request from: " + request.getConnectionMetaData().getRemoteSocketAddress();
          System.out.println( message );
          WebLog.LOG.error( message );
          return super.onConditionsNotMet( request, response, callback );
        }
      };
      accessHandler.include( clientIPs.split( "[,;]" ) );
      accessHandler.setHandler( getHandler() );
      setHandler( accessHandler );
    }
    // The request line is built only when info logging is on. Format: client, then method, path
    // and version in quotes, then status and response content length, then content type and user
    // agent in quotes, for example CLIENT "GET /a?b=1 HTTP/1.1" 200 512 "text/html" "AGENT".
    setRequestLog( new RequestLog()
    {
      @Override
      public void log( Request request, Response response )
      {
        if( WebLog.LOG.isInfo() )
        {
          ConnectionMetaData connectionMetaData = request.getConnectionMetaData();
          HttpFields header = request.getHeaders();
          String contentType = header.get( HttpHeader.CONTENT_TYPE );
          String method = request.getMethod();
          String uri = request.getHttpURI().getPath();
          // Requests without a method log the local socket address in place of a path.
          if( StringFunctions.isEmpty( method ) )
          {
            uri = connectionMetaData.getLocalSocketAddress().toString();
          }
          // For POST, only the "method" query parameter is kept, URL-encoded again after decoding,
          // and other parameters are dropped; other methods log the full query string.
          if( "POST".equalsIgnoreCase( method ) )
          {
            String query = request.getHttpURI().getQuery();
            if( !StringFunctions.isEmpty( query ) )
            {
              MultiMap<String> params = new MultiMap<>();
              UrlEncoded.decodeTo( query, params, (Charset)null );
              String methodParameter = params.getString( "method" );
              if( methodParameter != null )
              {
                uri += "?method=" + EncodingFunctions.encodeUrlParameter( methodParameter );
              }
            }
          }
          else
          {
            String query = request.getHttpURI().getQuery();
            if( !StringFunctions.isEmpty( query ) )
            {
              uri += "?" + query;
            }
          }

          // A client-supplied X-Forwarded-For header is logged verbatim; only without it is the
          // socket's remote address used.
          String xff = header.get( "X-Forwarded-For" );
          if( xff == null )
          {
            xff = connectionMetaData.getRemoteSocketAddress().toString();
          }
          String line = xff + " \"" + method + ' ' + uri + ' ' + connectionMetaData.getHttpVersion()
              + "\" " + response.getStatus() + ' ' + response.getHeaders().get( HttpHeader.CONTENT_LENGTH )
              + " \"" + contentType + "\" \"" + header.get( "user-agent" ) + '"';
          WebLog.LOG.info( line );
        }
      }
    } );
  }

  /**
   * Gzip compression that drops its coder pools when stopped. doStop installs pools with capacity
   * 0, so no Deflater or Inflater is retained. The next doStart clears them before starting, which
   * leaves pool setup to GzipCompression again.
   */
  private static class NoPoolGzipCompression extends GzipCompression
  {

    /**
     * Set only by doStop, so the first start keeps whatever pools were configured.
     */
    private boolean poolsDisabled;

    @Override
    protected void doStart() throws Exception
    {
      if( poolsDisabled )
      {
        setDeflaterPool( null );
        setInflaterPool( null );
        poolsDisabled = false;
      }
      super.doStart();
    }

    @Override
    protected void doStop() throws Exception
    {
      super.doStop();
      // disable all pools
      setDeflaterPool( new DeflaterPool( 0, -1, true ) );
      setInflaterPool( new InflaterPool( 0, true ) );
      poolsDisabled = true;
    }

  }

  /**
   * Get the configured cookie same site value.
   *
   * @return the same site value
   */
  private static @Nonnull Object sameSiteValue()
  {
    // Matches the configured value against each SameSite attribute value ignoring case and falls
    // back to LAX. Example: "strict" yields STRICT, while an unknown or null value yields LAX
    // because equalsIgnoreCase(null) is false.
    String current = ConfigKey.COOKIE_SAME_SITE.getCurrent();
    HttpCookie.SameSite samesite = HttpCookie.SameSite.LAX;
    for( HttpCookie.SameSite s : HttpCookie.SameSite.values() )
    {
      if( s.getAttributeValue().equalsIgnoreCase( current ) )
      {
        // found
        samesite = s;
        break;
      }
    }
    return samesite;
  }

  private void createConnector( ListenerConnector listenerConnector, int acceptors, int selectors )
    throws GeneralSecurityException,
    IOException
  {
    // Request and response headers may each be 65536 bytes. The server version and X-Powered-By
    // headers are suppressed, and LEGACY URI compliance accepts URIs that stricter modes reject.
    HttpConfiguration http_config = new HttpConfiguration();
    // Set header size to 64 KB
    http_config.setRequestHeaderSize( 1024 * 64 );
    http_config.setResponseHeaderSize( 1024 * 64 );
    http_config.setSendServerVersion( false );
    http_config.setSendXPoweredBy( false );
    http_config.setUriCompliance( UriCompliance.LEGACY );

    HttpConnectionFactory http = new HttpConnectionFactory( http_config );

    ServerConnector connector;
    // Only the exact type "secure" gets TLS; any other value, including null, produces a plain
    // HTTP connector.
    if( "secure".equals( listenerConnector.getType() ) )
    {
      // The false argument turns off the SNI host check, so requests are not rejected when the
      // Host header differs from the certificate name.
      http_config.addCustomizer( new SecureRequestCustomizer( false ) );
      // Establish the Server as a HTTPS server
      SslCertificateReader certificateReader = listenerConnector.getSslCertificateReader();
      SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

      // The key store is loaded before the factory is stored, so a later reloadCertificates
      // reloads the same factory object.
      loadKeyStore( sslContextFactory, certificateReader );

      listenerConnector.setSslContextFactory( sslContextFactory );
      sslContextFactories.add( sslContextFactory );
      // set the context class loader
      Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

      // With HTTP/2, TLS hands the connection to ALPN, which selects h2 or falls back to HTTP/1.1
      // by default; the factory order passed to ServerConnector defines that chain. Rate control
      // allows 128 events per second window.
      if( http2Enabled.get() )
      {

        HTTP2ServerConnectionFactory h2 = new HTTP2ServerConnectionFactory( http_config );
        h2.setRateControlFactory( new WindowRateControl.Factory( 128 ) );
        ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
        alpn.setDefaultProtocol( http.getProtocol() );
        SslConnectionFactory ssl = new SslConnectionFactory( sslContextFactory, alpn.getProtocol() );
        connector = new ServerConnector( this, acceptors, selectors, ssl, alpn, h2, http );
      }
      else
      {
        SslConnectionFactory ssl = new SslConnectionFactory( sslContextFactory, http.getProtocol() );
        connector = new ServerConnector( this, acceptors, selectors, ssl, http );
      }
      // The HTTP/3 plugin is optional. Its connector shares the TLS factory, so reloads cover it,
      // and it gets the same name as the TCP connector on that port.
      Http3ConnectorFactory http3ConnectorFactory = ServerPluginManager.getInstance().getOptionalInstance(
                                                                                                           Http3ConnectorFactory.class );
      if( http3ConnectorFactory != null )
      {
        AbstractConnector http3Connector = http3ConnectorFactory.addHttp3Connector( this, listenerConnector, http_config,
                                                                                sslContextFactory );
        if( http3Connector != null )
        {
          http3Connector.setName( "ServerConnector, on port " + listenerConnector.getPort() );
          http3Connectors.add( http3Connector );
        }
      }
      // The dump runs asynchronously, so it does not delay configuration.
      dumpSslSettings( sslContextFactory );
    }
    else
    {
      connector = new ServerConnector( this, acceptors, selectors, http );
    }

    // reuse the address except on Windows
    String os = System.getProperty( "os.name", "" ).toLowerCase();
    // On Windows, SO_REUSEADDR lets a second socket bind a port already in use, so it is only
    // enabled on other systems. The name is lowercased before the match.
    if( os.indexOf( "windows" ) != -1 )
    {
      connector.setReuseAddress( false );
    }
    else
    {
      connector.setReuseAddress( true );
    }
    connector.setPort( listenerConnector.getPort() );
    // The accept backlog equals the configured maximum of concurrent requests.
    connector.setAcceptQueueSize( maxConcurrentRequests.get() );
    String bindAddress = listenerConnector.getBindAddress();
    // A null or empty bind address leaves the host unset, which makes Jetty listen on all
    // interfaces.
    if( bindAddress != null && bindAddress.length() > 0 )
    {
      connector.setHost( bindAddress );
    }
    // This name must stay identical to the virtual host that configureServer builds, or the port
    // gets no context.
    connector.setName( "ServerConnector, on port " + listenerConnector.getPort() );

    addConnector( connector );
  }

  private void dumpSslSettings( SslContextFactory sslContextFactory )
  {
    // Formats the factory's dump on the common pool and stores it as the start property
    // "SSL.Settings"; any failure is only logged.
    ForkJoinPool.commonPool().execute( () -> {
      try
      {
        StringBuilder dump = new StringBuilder();
        sslContextFactory.dump( dump, "" );
        // Deletes everything up to and including the second newline, which holds the dump header.
        // With fewer than two newlines, indexOf returns -1, so delete(0, 0) removes nothing.
        dump.delete( 0, dump.indexOf( "\n", dump.indexOf( "\n" ) + 1 ) + 1 );
        String previousFirstLine = null;
        String[] lines = dump.toString().split( "\n" );
        boolean[] isCollection = new boolean[lines.length];
        for( int i = 0; i < lines.length; i++ )
        {
          // Removes tree-drawing prefixes and the " - ConfigExcluded:" suffix from each line.
          String line = lines[i].replace( "|  ", "" ).replace( "+> ", "" ).trim();
          int pos = line.indexOf( " - ConfigExcluded:" );
          if( pos > 0 )
          {
            line = line.substring( 0, pos );
          }
          // Lines containing " size=" start collections and are handled in pairs. The first one's
          // head is appended to the line before it and its own line emptied; the second is
          // prefixed with that earlier line's original text. Example: [A, "X size=1", "Y size=2"]
          // becomes ["A X", "", "A Y"].
          pos = line.indexOf( " size=" );
          if( pos > 0 )
          {
            String head = line.substring( 0, pos );
            isCollection[i] = true;
            if( previousFirstLine == null )
            {
              previousFirstLine = lines[i - 1];
              lines[i - 1] += ' ' + head.substring( 0, pos );
              isCollection[i - 1] = true;
              line = "";
            }
            else
            {
              line = previousFirstLine + ' ' + head.substring( 0, pos );
              previousFirstLine = null;
            }
          }
          lines[i] = line;
        }
        // Lines not marked as collection headers get a "- " bullet; empty lines are then collapsed
        // by the join and replace.
        for( int i = 0; i < lines.length; i++ )
        {
          if( !isCollection[i] )
          {
            lines[i] = "- " + lines[i];
          }
        }
        String text = String.join( "\n", lines ).replace( "\n\n", "\n" );
        ServerPluginManager.getInstance().getStartProperties().setProperty( "SSL.Settings", text );
      }
      catch( Throwable e )
      {
        WebLog.LOG.error( e );
      }
    } );
  }

  @SuppressFBWarnings(value = "HARD_CODE_PASSWORD", justification = "only in memeory password")
  private static void loadKeyStore( SslContextFactory sslContextFactory,
                                    SslCertificateReader certificateReader ) throws GeneralSecurityException, IOException
  {
    // In-memory JKS store, created empty by loading from null.
    KeyStore ks = KeyStore.getInstance( "JKS" );
    ks.load( null, "jetty".toCharArray() );
    java.util.Collection<? extends Certificate> certificates = certificateReader.getCertificates();
    WebLog.LOG.debug( "Count of certificates: " + certificates.size() );
    String alias = null;
    // Each certificate is stored under its serial number, "-", and the absolute hash of its
    // issuer. The first alias also receives the private key.
    for( Certificate certificate : certificates )
    {
      X509Certificate x509Certificate = (X509Certificate)certificate;
      String certAlias = x509Certificate.getSerialNumber() + "-"
          + Math.abs( x509Certificate.getIssuerX500Principal().hashCode() );
      WebLog.LOG.debug( "Certificate for alias: " + certAlias + ":\n" + certificate );
      ks.setCertificateEntry( certAlias, certificate );
      if( alias == null )
      {
        alias = certAlias;
      }
    }

    PrivateKey privatekey = certificateReader.getPrivateKey();
    WebLog.LOG.debug( "Privatekey: " + privatekey.getAlgorithm() + ", " + privatekey.getFormat() );
    // The whole collection in reader order becomes the key's chain, so the reader must return the
    // certificate matching the private key first.
    ks.setKeyEntry( alias, privatekey, "jetty".toCharArray(), certificates.toArray( new Certificate[certificates.size()] ) );

    // Uses the JVM's configured key manager algorithm and falls back to SunX509 when it is unset.
    String algorithm = Security.getProperty( "ssl.KeyManagerFactory.algorithm" );
    if( algorithm == null )
    {
      algorithm = "SunX509";
    }
    WebLog.LOG.debug( "ssl.KeyManagerFactory.algorithm: " + algorithm );

    // And now build the manager
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( algorithm );
    keyManagerFactory.init( ks, "jetty".toCharArray() );

    // The same fixed password protects the store and the key entry, so the factory can unlock
    // both.
    sslContextFactory.setKeyStore( ks );
    sslContextFactory.setKeyStorePassword( "jetty" );
    sslContextFactory.setKeyManagerPassword( "jetty" );
    sslContextFactory.setTrustAll( true );
    // Orders cipher suites so that those acceptable for HTTP/2 are preferred.
    sslContextFactory.setCipherComparator( HTTP2Cipher.COMPARATOR );
    // Publishes the loaded certificates to the web server info.
    WebServerInfoImpl.INSTANCE.setCertificates( certificates );
  }

  /**
   * Reload the certificates in the server, so they are used by new connections.
   * 
   * @param certificateReader
   *          new reader to load connections
   * @throws Exception
   *           if something fail
   */
  public static void reloadCertificates( SslCertificateReader certificateReader ) throws Exception
  {
    // Each factory gets a new key store, and reload with an empty consumer rebuilds its SSL
    // context, so only new connections use the new certificates. HTTP/3 connectors are stopped and
    // started afterwards.
    for( SslContextFactory factory : sslContextFactories )
    {
      loadKeyStore( factory, certificateReader );
      factory.reload( context -> {
      } );
    }
    for( Connector connector : http3Connectors )
    {
      connector.stop();
      connector.start();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean handle( Request request, Response response, Callback callback ) throws Exception
  {
    LogID.reset();
    LogID.ignoreNextReset();
    return super.handle( request, response, callback );
  }

  /**
   * Starts the server
   * <p>
   * @throws Exception
   *             the exception
   */
  public void startServer() throws Exception
  {
    start();
  }

  /**
   * Stops the server
   * <p>
   * @throws Exception
   *             the exception
   */
  public void stopServer() throws Exception
  {
    // The static lists are emptied after stopping, so a later configureServer starts without
    // factories or connectors from an earlier run.
    stop();
    sslContextFactories.clear();
    http3Connectors.clear();
  }

}
