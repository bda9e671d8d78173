/*
 * Builds and runs the embedded Jetty server for a list of Connector objects, and init must run
 * before startServer. init turns each Connector into a Jetty ServerConnector, giving secure ones
 * an SSL context loaded from their certificate loader, then sizes the thread pool and assembles
 * the handler chain. Requests flow through an optional client-IP access handler, then gzip, then a
 * session-aware servlet context that sends every path to the plugin dispatcher servlet. The SSL
 * context factories are also kept in a static list, which reloadCertificates walks to swap
 * certificates at run time and stopServer clears.
 */
package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.ExpandableServletRequestListener;
import com.inet.http.PluginDispatcherServlet;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogID;
import com.inet.plugin.ServerPluginManager;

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

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.ServletException;

import org.eclipse.jetty.http.MetaData;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.InetAccessHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * The embedded jetty server.
 */
public class JettyServer extends Server {

    /**
     * Used as the accept backlog of every server connector.
     */
    private final static ConfigValue<Integer> maxConcurrentRequests = new ConfigValue<>(ConfigKey.MAX_CONCURRENT_REQUESTS);

    /**
     * Added to the acceptor and selector counts to give the thread pool's maximum.
     */
    private final static ConfigValue<Integer> maxHttpRequests = new ConfigValue<>(ConfigKey.MAX_HTTP_REQUESTS);

    /**
     * Static, so reloadCertificates can reach the factories without an instance. It is filled in
     * configureConnector and emptied in stopServer.
     */
    private final static ArrayList<SslContextFactory> sslContextFactories = new ArrayList<>();

    /**
     * Order matters here: the first connector's port names the session cookie.
     */
    private ArrayList<Connector> connectors;

    /**
     * Constructor needs at least one plain or secure connector.
     * 
     * @param connectors list of plain and secure connectors to define the listening sockets.
     */
    public JettyServer( ArrayList<Connector> connectors ) {
        this.connectors = connectors;
    }

    /**
     * Initializes the jetty instance. This is used from the {@link Listener} class to create and start a new jetty
     * instance.
     * 
     * @throws IOException
     */
    public void init() throws IOException {
        int cores = Runtime.getRuntime().availableProcessors();
        // Per connector, this gives a quarter of the cores capped at 2 acceptors and half the
        // cores capped at 4 selectors, never below 1. With 8 cores that is 2 and 4; with 2 cores
        // it is 1 and 1.
        int defaultAcceptors = Math.max(1, Math.min(2, cores / 4));
        int defaultSelectors = Math.max(1, Math.min(4, cores / 2));

        // create the server connectors
        int acceptors = 0;
        int selectors = 0;
        for( int i = 0; i < this.connectors.size(); i++ ) {
            Connector cs = this.connectors.get( i );
            try {
                configureConnector( cs, defaultAcceptors, defaultSelectors );
                // The totals are summed over all connectors because each ServerConnector runs its
                // own acceptor and selector threads from the server's pool. Two connectors on 8
                // cores give 4 acceptors and 8 selectors.
                acceptors += defaultAcceptors;
                selectors += defaultSelectors;
            } catch( GeneralSecurityException e ) {
                // A bad certificate or key aborts init as an IOException before any handler is
                // built.
                throw new IOException( e );
            }
        }

        // Threadpooling
        int maxThreads = JettyServer.maxHttpRequests.get() + acceptors + selectors;

        // lower bound for the thread count
        int minThreads = 2 + acceptors + selectors;
        // The cast relies on Server's no-argument constructor, implicitly called here, having
        // created a QueuedThreadPool.
        final QueuedThreadPool threadPool = (QueuedThreadPool)getThreadPool();
        // Taking the larger value keeps at least two request threads beyond the acceptor and
        // selector threads, even when maxHttpRequests is set below 2. For example, 100 requests
        // plus 4 acceptors and 8 selectors gives a maximum of 112.
        threadPool.setMaxThreads( Math.max( maxThreads, minThreads ) );
        threadPool.setIdleTimeout( 10000 );

        // WebApp Context
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS ) {

            @Override
            protected void startContext() throws Exception {
                // register the request listener before the context starts
                this.getServletContext().addListener( new ExpandableServletRequestListener() );
                // The servlet context accepts new listeners only before it is initialized, so
                // adding the listener after super.startContext would fail.
                super.startContext();
            }
        };

        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setMinGzipSize( 256 );
        gzipHandler.addIncludedMethods( "GET", "POST" );
        gzipHandler.setHandler( context );
        // Gzip wraps the context, so responses of 256 bytes or more to GET and POST are
        // compressed.
        setHandler( gzipHandler );

        context.setDisplayName( "Jetty" );
        context.setContextPath( "/" );
        context.getServletContext().setAttribute( "javax.servlet.context.tempdir",
                new File( System.getProperty( "java.io.tmpdir" ) ) );
        context.setResourceBase( "" );
        // Sessions expire after 30 minutes without a request; the value is in seconds.
        context.getSessionHandler().setMaxInactiveInterval( 30 * 60 );
        context.getSessionHandler().getSessionCookieConfig().setHttpOnly( true );
        context.getSessionHandler().addEventListener( new ExpandableHttpSessionListener() );

        try {
            // WebSocket support is optional. A configuration failure or missing WebSocket classes
            // are only logged, and the server runs without it.
            WebSocketServerContainerInitializer.configureContext( context );
        } catch( ServletException ex ) {
            JettyLogger.LOGGER.error( ex );
        } catch( NoClassDefFoundError ex ) {
            JettyLogger.LOGGER.error( ex );
        }

        // create servlet
        ServletHolder servletHolder = new ServletHolder( new PluginDispatcherServlet() );
        // map servlet
        context.addServlet( servletHolder, "/" );
        // The cookie takes the first connector's port, e.g. SESSIONID8080. Browsers share cookies
        // across ports of one host, so servers on different ports do not overwrite each other's
        // session.
        context.setInitParameter( "org.eclipse.jetty.servlet.SessionCookie",
                "SESSIONID" + connectors.get( 0 ).getPort() );

        // The clientIP start property lists allowed addresses separated by commas or semicolons.
        // Only when it is set does an access handler wrap the chain.
        String acl = ServerPluginManager.getInstance().getStartProperties().getProperty( "clientIP" );
        if( acl != null ) {
            InetAccessHandler accessHandler = new InetAccessHandler();
            accessHandler.include( acl.split( "[,;]" ) );
            // add current handler to IP handler
            accessHandler.setHandler( getHandler() );
            setHandler( accessHandler );
        }

        // LOGGING
        setRequestLog( new RequestLog() {

            @Override
            public void log( Request request, Response response ) {
                if( JettyLogger.LOGGER.isInfo() ) {
                    HttpChannel connection = request.getHttpChannel();
                    MetaData.Response metaData = connection.getCommittedMetaData();
                    String contentType = response.getContentType();
                    String method = request.getMethod();
                    String uri = request.getRequestURI();

                    // When the method is empty, the log line falls back to the response reason in
                    // the content type slot and the local address in place of the URI.
                    if( StringFunctions.isEmpty( method ) ) {
                        contentType = metaData.getReason();
                        uri = connection.getLocalAddress().toString();
                    }

                    // The X-Forwarded-For header, taken whole, is preferred over the socket
                    // address, so behind a proxy the forwarded client appears in the log.
                    String addr = request.getHeader( "X-Forwarded-For" );
                    if( addr == null ) {
                        addr = request.getRemoteAddr();
                    }
                    String log = addr + " \"" + method + ' ' + uri + ' ' + metaData.getHttpVersion() + "\" " + metaData.getStatus()
                            + ' ' + metaData.getContentLength() + " \"" + contentType + "\" \"" + request.getHeader( "user-agent" )
                            + "\"";
                    JettyLogger.LOGGER.info( log );
                }
            }
        } );
    }

    private void configureConnector( Connector cs, int acceptors, int selectors )
            throws GeneralSecurityException, IOException {
        ServerConnector connector;
        // A secure connector gets a fresh SslContextFactory. It is handed to the Connector, so
        // buildUrl can match host names against the certificate, and added to the static list for
        // later reloads.
        if( "secure".equals( cs.getType() ) ) {

            CertificateLoader reader = cs.getCertificateReader();

            SslContextFactory sslConnFactory = new SslContextFactory( true );
            loadCertificates( sslConnFactory, reader );
            cs.setSslContextFactory( sslConnFactory );
            sslContextFactories.add( sslConnFactory );
            connector = new ServerConnector( this, acceptors, selectors, sslConnFactory );
        } else {
            connector = new ServerConnector( this, acceptors, selectors );
        }
        // Address reuse is turned off on Windows, where the option lets a second socket bind a
        // port that is already in use.
        if( System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1 ) {
            connector.setReuseAddress( false );
        } else {
            connector.setReuseAddress( true );
        }
        connector.setPort( cs.getPort() );
        connector.setAcceptQueueSize( JettyServer.maxConcurrentRequests.get() );
        String host = cs.getHost();
        // A null or empty host binds all interfaces, which the connector name shows as 0.0.0.0.
        if( host != null && host.length() > 0 ) {
            connector.setHost( host );
        }
        connector.setName( "ServerConnector, bound to host "
                + ( connector.getHost() == null ? "0.0.0.0" : connector.getHost() ) );
        addConnector( connector );
        // remove server version from HTTP header
        for( ConnectionFactory factory : connector.getConnectionFactories() ) {
            // Every HTTP connection factory, including the one behind SSL on a secure connector,
            // stops sending the Server version header.
            if( factory instanceof HttpConnectionFactory ) {
                ( (HttpConnectionFactory)factory ).getHttpConfiguration().setSendServerVersion( false );
            }
        }
    }

    private static void loadCertificates( SslContextFactory sslConnFactory, CertificateLoader reader )
            throws GeneralSecurityException, IOException {
        // The key store is built in memory on each call. Each certificate is stored under its
        // subject DN, so two certificates with the same DN leave only the later one.
        KeyStore keyStore = KeyStore.getInstance( "JKS" );
        keyStore.load( null, "jetty".toCharArray() );
        Collection<Certificate> certs = reader.getCertificates();
        JettyLogger.LOGGER.debug( "Count of certificates: " + certs.size() );
        String firstAlias = null;
        for( Certificate cert : certs ) {
            String dn = ( (X509Certificate)cert ).getSubjectX500Principal().getName();
            JettyLogger.LOGGER.debug( "Certificate for alias: " + dn + ":\n" + cert );
            keyStore.setCertificateEntry( dn, cert );
            if( firstAlias == null ) {
                // The first certificate's DN also becomes the alias of the private key entry,
                // whose chain holds all certificates in loader order.
                firstAlias = dn;
            }
        }
        RSAPrivateKey privateKey = reader.getPrivateKey();
        JettyLogger.LOGGER.debug( "Privatekey: " + privateKey.getAlgorithm() + ", " + privateKey.getFormat() );

        // If the loader returns no certificates, firstAlias stays null and storing the key fails.
        keyStore.setKeyEntry(
                firstAlias, privateKey, "jetty".toCharArray(), certs.toArray( new Certificate[certs.size()] ) );

        // Falls back to SunX509 when the security property is not set.
        String alg = Security.getProperty( "ssl.KeyManagerFactory.algorithm" );
        if( alg == null )
            alg = "SunX509";
        JettyLogger.LOGGER.debug( "ssl.KeyManagerFactory.algorithm: " + alg );
        KeyManagerFactory kmf = KeyManagerFactory.getInstance( alg );
        kmf.init( keyStore, "jetty".toCharArray() );
        sslConnFactory.setKeyStore( keyStore );
        sslConnFactory.setKeyStorePassword( "jetty" );
        sslConnFactory.setKeyManagerPassword( "jetty" );
        sslConnFactory.setTrustAll( true );
    }

    /**
     * Reload the certificates for all SSL contexts.
     * 
     * @param reader the certificate loader
     * @throws Exception if certificates can not be loaded
     */
    public static void reloadCertificates( CertificateLoader reader ) throws Exception {
        // Each registered factory gets a new key store from the same loader, and reload then
        // rebuilds its SSL context. The consumer is empty because loadCertificates has already
        // configured the factory. With no secure connector started, the list is empty and nothing
        // happens.
        for( SslContextFactory sslConnFactory : sslContextFactories ) {
            loadCertificates( sslConnFactory, reader );
            sslConnFactory.reload( factory -> {
                // do nothing
            } );
        }
    }

    @Override
    public void handle( HttpChannel connection ) throws IOException, ServletException {
        LogID.reset();
        LogID.ignoreNextReset();
        super.handle( connection );
    }

    /**
     * Starts this server.
     * 
     * @throws Exception if error occur on startup
     */
    public void startServer() throws Exception {
        start();
    }

    /**
     * Stops this server and removes all configuration.
     * 
     * @throws Exception if an error occures on stop
     */
    public void stopServer() throws Exception {
        stop();
        // Clearing the list after stop keeps a later reload from touching factories of a stopped
        // server.
        sslContextFactories.clear();
    }
}
