/*
 * Builds and runs an embedded Jetty server from a list of ServerConnector2 descriptions.
 * configure() must run before startServer(). It turns each description into a Jetty connector,
 * either plain HTTP or TLS offering HTTP/2 and HTTP/1.1 through ALPN, and sizes the thread pool
 * from the acceptor and selector counts. It then puts one servlet context per connector behind a
 * gzip handler, which an IP access handler may wrap. Each secure connector's SSL factory goes into
 * a static list shared by all instances, so reloadCertificates can swap key material on running
 * connectors; stopServer empties that list. Finished requests are written to the webserver logger
 * at info level by a request log.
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
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.structure.WebserverConfigStructure;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.KeyManagerFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.parser.WindowRateControl;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpChannel;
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
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;

/**
 * The webserver opens a server socket and waits for html client requests.
 */
public class JettyWebServer extends Server
{

    /**
     * Used in createConnector as the accept queue size of every connector.
     */
    private static final ConfigValue<Integer> maxConcurrentRequests = new ConfigValue<>( ConfigKey.MAX_CONCURRENT_REQUESTS );

    /**
     * Number of request threads; configure adds all acceptor and selector threads to it to get the
     * pool's maximum.
     */
    private static final ConfigValue<Integer> maxHttpRequests = new ConfigValue<>( ConfigKey.MAX_HTTP_REQUESTS );

    /**
     * The configured context path.
     */
    final static ConfigValue<String> contextPath = new ConfigValue<>( WebserverConfigStructure.CONTEXT_PATH );

    /**
     * Static, so it is shared by every server in the JVM: createConnector appends each secure
     * connector's factory, reloadCertificates walks them and stopServer clears the list.
     */
    private final static ArrayList<SslContextFactory> sslContextFactories = new ArrayList<>();

    /**
     * Connector descriptions from the constructor; configure creates one Jetty connector for each
     * entry, in list order.
     */
    private ArrayList<ServerConnector2> connectors;

    /**
     * Create a Webserver.
     *
     * @param connectors the connectors to listen on
     */
    public JettyWebServer( ArrayList<ServerConnector2> connectors )
    {
        this.connectors = connectors;
    }

    /**
     * Must be called once before startServer. It builds the connectors, thread pool, handler chain
     * and request log. A GeneralSecurityException while setting up a key store is wrapped in an
     * IOException and stops the loop, so connectors added before the failing one stay registered.
     */
    public void configure() throws IOException
    {
        int processors = Runtime.getRuntime().availableProcessors();

        // Per connector, a quarter of the cores become acceptors and half become selectors,
        // clamped to 1..2 and 1..4. For example, 8 cores give 2 and 4; 2 cores give 0 and 1,
        // raised to 1 and 1; 32 cores give 8 and 16, cut to 2 and 4.
        int numAcceptors = processors / 4;
        int numSelectors = processors / 2;

        numAcceptors = Math.max( 1, Math.min( 2, numAcceptors ) );
        numSelectors = Math.max( 1, Math.min( 4, numSelectors ) );

        // Totals over all connectors, because acceptor and selector threads stay busy in the pool
        // and cannot serve requests.
        int acceptors = 0;
        int selectors = 0;
        for( ServerConnector2 connector : connectors )
        {
            try
            {
                createConnector( connector, numAcceptors, numSelectors );
                acceptors += numAcceptors;
                selectors += numSelectors;
            }
            catch( GeneralSecurityException e )
            {
                throw new IOException( e );
            }
        }

        // For example, 100 configured requests and two connectors on 8 cores give 100 + 4 + 8 =
        // 112 threads. The floor of 2 plus acceptors and selectors keeps two request threads free
        // when the configured value is zero or negative.
        int threads = maxHttpRequests.get() + acceptors + selectors;

        // The cast relies on the pool Jetty's Server creates itself when no pool is passed to its
        // constructor, which is a QueuedThreadPool.
        QueuedThreadPool threadPool = (QueuedThreadPool)getThreadPool();
        threadPool.setMaxThreads( Math.max( threads, 2 + acceptors + selectors ) );
        // Threads above the pool's minimum end after 10 seconds without work.
        threadPool.setIdleTimeout( 10000 );

        ContextHandlerCollection contexts = new ContextHandlerCollection();

        // Compresses GET and POST responses of at least 256 bytes and skips the listed installer
        // and archive MIME types.
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.addExcludedMimeTypes( "application/x-msi", "application/x-apple-diskimage","application/x-redhat-package","application/vnd.debian.binary-package","application/java-archive" );
        gzipHandler.setMinGzipSize( 256 );
        gzipHandler.addIncludedMethods( "GET", "POST" );
        gzipHandler.setHandler( contexts );

        // The handler chain is now gzip, then contexts; an access handler may be wrapped around it
        // further down.
        setHandler( gzipHandler );

        // One listener set and one dispatcher servlet are shared by every context, so all
        // connectors reach the same objects.
        ExpandableServletRequestListener requestListener = new ExpandableServletRequestListener();
        ExpandableHttpSessionListener sessionListener = new ExpandableHttpSessionListener();
        ExpandableServletContextListener contextListener = new ExpandableServletContextListener();
        PluginDispatcherServlet dispatcherServlet = new PluginDispatcherServlet();
        // getConnectors returns the connectors registered by createConnector in the loop above, so
        // this loop must come after it.
        for( Connector connector : getConnectors() )
        {
            // The request listener is added to the servlet context right before the context
            // starts, not through addEventListener like the session and context listeners.
            ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS )
            {
                protected void startContext() throws Exception
                {
                    getServletContext().addListener( requestListener );
                    super.startContext();
                }
            };
            context.setDisplayName( "Jetty" );
            // Every context gets the same context path; the virtual host set below tells them
            // apart.
            context.setContextPath( contextPath.get() );
            context.getServletContext().setAttribute( ServletContext.TEMPDIR, new File( System.getProperty( "java.io.tmpdir" ) ) );
            context.setResourceBase( "" );
            // Session timeout in seconds: 30 × 60 = 1800.
            context.getSessionHandler().setMaxInactiveInterval( 30 * 60 ); // 30 min
            context.getSessionHandler().getSessionCookieConfig().setHttpOnly( true );
            // Default SameSite attribute for this context's cookies, resolved by
            // getSameSiteDefault.
            context.getServletContext().setAttribute( "org.eclipse.jetty.cookie.sameSiteDefault", getSameSiteDefault() );
            context.getSessionHandler().addEventListener( sessionListener );
            context.addEventListener( contextListener );
            // Enables javax WebSocket endpoints in this context; null passes no extra
            // configurator.
            JavaxWebSocketServletContainerInitializer.configure( context, null );

            // Every path below the context path goes to the plugin dispatcher.
            context.addServlet( new ServletHolder( dispatcherServlet ), "/" );

            // setup different cookie names so browser do not override cookies when using both secure and insecure
            context.setInitParameter( "org.eclipse.jetty.servlet.SessionCookie", "SESSIONID" + ((ServerConnector)connector).getPort() );
            // A virtual host of "@" plus a connector name limits this context to that one
            // connector. The name is set in createConnector, for example "ServerConnector, on port
            // 8080".
            context.setVirtualHosts( new String[] { '@' + connector.getName() } );
            contexts.addHandler( context );
        }

        // The optional clientIP start property is split on commas and semicolons, so "a,b;c" gives
        // three include entries. When it is set, the access handler wraps the whole existing chain
        // and only matching client addresses get through.
        String clientIPs = ServerPluginManager.getInstance().getStartProperties().getProperty( "clientIP" );
        if( clientIPs != null )
        {
            InetAccessHandler inetAccess = new InetAccessHandler();
            inetAccess.include( clientIPs.split( "[,;]" ) );
            inetAccess.setHandler( getHandler() );
            setHandler( inetAccess );
        }

        // Writes one line per finished request, but only while the webserver logger is at info
        // level.
        setRequestLog( new RequestLog()
        {
            @Override
            public void log( Request request, Response response )
            {
                if( !JettyLogAdapter.log.isInfo() )
                {
                    return;
                }

                // The committed response metadata supplies the HTTP version, status and content
                // length that were actually sent.
                HttpChannel httpChannel = request.getHttpChannel();
                MetaData.Response httpMetaData = httpChannel.getCommittedMetaData();
                String contentType = response.getContentType();

                String method = request.getMethod();
                String request_url = request.getRequestURI();
                // An empty method means no usable request line. The line then shows the reason
                // phrase in place of the content type and the local socket address in place of the
                // URI.
                if( StringFunctions.isEmpty( method ) )
                {
                    contentType = httpMetaData.getReason();
                    request_url = httpChannel.getLocalAddress().toString();
                }
                // For POST only the "method" parameter is appended, URL-encoded. Other methods
                // append the raw query string when there is one.
                if( "POST".equalsIgnoreCase( method ) )
                {
                    String methodParameter = request.getParameter( "method" );
                    if( methodParameter != null )
                    {
                        request_url += "?method=" + EncodingFunctions.encodeUrlParameter( methodParameter );
                    }
                }
                else
                {
                    String qs = request.getQueryString();
                    if( !StringFunctions.isEmpty( qs ) ) request_url += '?' + qs;
                }

                // The X-Forwarded-For header is used as it stands when present; otherwise the
                // socket peer address is used.
                String ip = request.getHeader( "X-Forwarded-For" );
                if( ip == null ) ip = request.getRemoteAddr();

                StringBuilder logMessage =
                    new StringBuilder().append( ip ).append( " \"" ).append( method ).append( ' ' ).append( request_url ).append( ' ' ).append(
                        httpMetaData.getHttpVersion() ).append( "\" " ).append( httpMetaData.getStatus() ).append( ' ' ).append(
                            httpMetaData.getContentLength() ).append( " \"" ).append( contentType ).append( "\" \"" ).append(
                                request.getHeader( "user-agent" ) ).append( '\"' );

                JettyLogAdapter.log.info( logMessage.toString() );
            }

        } );
    }

    /**
     * Compares the configured value with each SameSite attribute value, ignoring case, so "strict"
     * gives STRICT. A null or unknown value falls through to LAX.
     */
    @Nonnull
    private static Object getSameSiteDefault()
    {
        String sameSite = ConfigKey.COOKIE_SAME_SITE.getCurrent();
        for( HttpCookie.SameSite value : HttpCookie.SameSite.values() )
        {
            if( value.getAttributeValue().equalsIgnoreCase( sameSite ) )
            {
                return value;
            }
        }
        return HttpCookie.SameSite.LAX;
    }

    /**
     * Builds one Jetty connector from the description and registers it with the server. A plain
     * connector speaks HTTP/1.1 only. A secure one layers TLS, then ALPN, then the HTTP/2 and
     * HTTP/1.1 factories that ALPN can choose between.
     */
    private void createConnector( ServerConnector2 connector, int numAcceptors, int numSelectors )
        throws GeneralSecurityException, IOException
    {
        HttpConfiguration config = new HttpConfiguration();
        // Responses carry neither the server version header nor X-Powered-By.
        config.setSendServerVersion( false );
        config.setSendXPoweredBy( false );
        final HttpConnectionFactory httpFactory = new HttpConnectionFactory( config );
        final ServerConnector serverConnector;
        if( "secure".equals( connector.getProtocol() ) )
        {
            // Marks requests on this connector as secure; the false argument turns off the SNI
            // host check.
            config.addCustomizer(new SecureRequestCustomizer( false ));

            SslCertificateReader certificateReader = connector.getCertificateReader();
            // After its key store is installed, the factory is handed back to the description and
            // kept in the static list so reloadCertificates can reach it.
            final SslContextFactory.Server sslFactory = new SslContextFactory.Server();
            // Set private key and certificate chain
            installKeyStore( sslFactory, certificateReader );
            connector.setSslContextFactory( sslFactory );
            sslContextFactories.add( sslFactory );

            // Changes the calling thread's context class loader to this class's loader before the
            // HTTP/2 and ALPN factories are created; the thread keeps it afterwards.
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );

            final HTTP2ServerConnectionFactory http2Factory = new HTTP2ServerConnectionFactory( config );
            // Jetty's standard rate control: at most 128 control frames a second per connection.
            http2Factory.setRateControlFactory( new WindowRateControl.Factory( 128 ) );

            ALPNServerConnectionFactory alpn = new ALPNServerConnectionFactory();
            // Clients that do not negotiate a protocol through ALPN get HTTP/1.1.
            alpn.setDefaultProtocol( httpFactory.getProtocol() );

            // The TLS factory names the ALPN protocol as the next protocol, so decrypted traffic
            // goes to ALPN.
            SslConnectionFactory tls = new SslConnectionFactory( sslFactory, alpn.getProtocol() );

            // Factory order matters: TLS first, then ALPN, then the protocols ALPN can choose
            // from.
            serverConnector = new ServerConnector( this, numAcceptors, numSelectors, tls, alpn, http2Factory, httpFactory );
            publishSslSettings( sslFactory );
        }
        else
        {
            serverConnector = new ServerConnector( this, numAcceptors, numSelectors, httpFactory );
        }
        // Address reuse is off when os.name contains "windows" in any case, and on everywhere
        // else.
        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 )
        {
            serverConnector.setReuseAddress( false );
        }
        else
        {
            serverConnector.setReuseAddress( true );
        }

        // The port comes from the description, which WebListener may have moved for autodetect
        // connectors.
        serverConnector.setPort( connector.getPort() );
        // Accept backlog for pending connections on this socket.
        serverConnector.setAcceptQueueSize( maxConcurrentRequests.get() );

        final String host = connector.getHost();
        // A null or empty host leaves the connector bound to all interfaces.
        if( host != null && host.length() > 0 )
        {
            serverConnector.setHost( host );
        }
        // This name must match the "@" virtual host that configure builds from
        // connector.getName().
        serverConnector.setName( "ServerConnector, on port " + connector.getPort() );
        addConnector( serverConnector );
    }

    /**
     * Renders the factory's dump as text, reshapes it and stores it as the start property
     * "SSL.Settings". It runs in the common ForkJoinPool, so the property can appear after startup
     * returns, and any error is only logged.
     */
    private void publishSslSettings( final SslContextFactory sslFactory )
    {
        // dump the SSL settings asynchronously into the start properties
        ForkJoinPool.commonPool().execute( () -> {
            try
            {
                StringBuilder sb = new StringBuilder();
                sslFactory.dump( sb, "" );
                // Deletes everything up to and including the second newline, removing the dump's
                // first two lines.
                sb.delete( 0, sb.indexOf( "\n", sb.indexOf( "\n" ) + 1 ) + 1 );
                String mergeValue = null;
                String[] lines = sb.toString().split( "\n" );
                boolean[] marked = new boolean[lines.length];
                for( int i = 0; i < lines.length; i++ )
                {
                    // Strips the tree-drawing prefixes, trims, and cuts each line at " -
                    // ConfigExcluded:".
                    String line = lines[i].replace( "|  ", "" ).replace( "+> ", "" ).trim();
                    String configName = " - ConfigExcluded:";
                    int indexOf = line.indexOf( configName );
                    if( indexOf > 0 )
                    {
                        line = line.substring( 0, indexOf );
                    }
                    String sizeMark = " size=";
                    indexOf = line.indexOf( sizeMark );
                    // Lines with " size=" are paired. The first copies its prefix onto the line
                    // above and becomes empty. The second becomes that line's original text plus
                    // its own prefix. For example, "X", "A size=2" … "B size=3" gives "X A", "" …
                    // "X B". Every line involved is marked.
                    if( indexOf > 0 )
                    {
                        String size = line.substring( 0, indexOf );
                        marked[i] = true;
                        if( mergeValue == null )
                        {
                            mergeValue = lines[i - 1];
                            lines[i - 1] = lines[i - 1] + ( ' ' + size.substring( 0, indexOf ) );
                            marked[i - 1] = true;
                            line = "";
                        }
                        else
                        {
                            line = mergeValue + ( ' ' + size.substring( 0, indexOf ) );
                            mergeValue = null;
                        }
                    }
                    lines[i] = line;
                }
                // Unmarked lines become list entries with a "- " prefix; merged lines keep no
                // prefix.
                for( int i = 0; i < lines.length; i++ )
                {
                    if( !marked[i] )
                    {
                        lines[i] = "- " + lines[i];
                    }
                }
                // Lines emptied by the merge leave "\n\n", which is collapsed here.
                String value = String.join( "\n", lines ).replace( "\n\n", "\n" );
                ServerPluginManager.getInstance().getStartProperties().setProperty( "SSL.Settings", value );
            }
            catch( Throwable t )
            {
                JettyLogAdapter.log.error( t );
            }
        } );
    }

    /**
     * Builds an in-memory JKS key store with each certificate under its subject DN as the alias.
     * The private key is stored under the first certificate's alias, with every certificate in
     * reader order as its chain. Key manager algorithm: the security property, or SunX509 when it
     * is unset.
     */
    @SuppressFBWarnings( value="HARD_CODE_PASSWORD", justification="only in memory password")
    private static void installKeyStore( final SslContextFactory sslFactory, SslCertificateReader certificateReader )
        throws GeneralSecurityException, IOException
    {
        KeyStore ks = KeyStore.getInstance( "JKS" );
        ks.load( null, "jetty".toCharArray() );

        Collection<? extends Certificate> certificates = certificateReader.getCertificates();
        JettyLogAdapter.log.debug( "Count of certificates: " + certificates.size() );
        String firstAlias = null;
        for( Certificate certificate : certificates )
        {
            // Two certificates with the same subject share an alias, so the later one replaces the
            // earlier entry.
            String alias = ((X509Certificate)certificate).getSubjectX500Principal().getName();
            JettyLogAdapter.log.debug( "Certificate for alias: " + alias + ":\n" + certificate );
            ks.setCertificateEntry( alias, certificate );
            if( firstAlias == null )
            {
                firstAlias = alias;
            }
        }

        // The reader returns an RSAPrivateKey, so only RSA keys can be installed this way.
        RSAPrivateKey key = certificateReader.getPrivateKey();
        JettyLogAdapter.log.debug( "Privatekey: " + key.getAlgorithm() + ", " + key.getFormat() );
        ks.setKeyEntry( firstAlias, key, "jetty".toCharArray(), certificates.toArray( new Certificate[certificates.size()] ) );
        String algorithm = Security.getProperty( "ssl.KeyManagerFactory.algorithm" );
        if( algorithm == null )
        {
            algorithm = "SunX509";
        }
        JettyLogAdapter.log.debug( "ssl.KeyManagerFactory.algorithm: " + algorithm );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( algorithm );
        kmf.init( ks, "jetty".toCharArray() );
        sslFactory.setKeyStore( ks );
        sslFactory.setKeyStorePassword( "jetty" );
        sslFactory.setKeyManagerPassword( "jetty" );
        sslFactory.setTrustAll( true );
        // order the ciphers for HTTP/2
        sslFactory.setCipherComparator( HTTP2Cipher.COMPARATOR );
    }

    /**
     * For every SSL factory registered since the last stopServer, installs a fresh key store from
     * the reader and reloads the factory, so new TLS connections use the new key. An exception on
     * one factory stops the loop, and the factories after it keep their old keys.
     */
    public static void reloadCertificates( SslCertificateReader certificateReader ) throws Exception
    {
        for( SslContextFactory sslFactory : sslContextFactories )
        {
            installKeyStore( sslFactory, certificateReader );
            sslFactory.reload( s -> {} );
        }
    }

    @Override
    public void handle( HttpChannel connection ) throws IOException, ServletException
    {
        // Runs for every request before Jetty dispatches it, resetting the per-request log ID and
        // then calling ignoreNextReset.
        LogID.reset();
        LogID.ignoreNextReset();
        super.handle( connection );
    }

    /**
     * Starts the server. Calling this function does nothing if the server is already started.
     *
     * @throws Exception if an exception is raised during startup
     */
    public void startServer() throws Exception
    {
        start();
    }

    /**
     * Stops the server. This function closes all sockets and releases any system handles.
     *
     * @throws Exception if an exception is raised during shutdown
     */
    public void stopServer() throws Exception
    {
        stop();
        // The list is static, so this also drops factories belonging to any other server instance;
        // reloadCertificates then only affects servers configured later.
        sslContextFactories.clear();
    }
}
