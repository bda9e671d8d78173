/*
 * Plugin entry point that registers the web server's extensions, starts the embedded listener and
 * publishes its URLs. registerExtension must run before init, because it creates and keeps the
 * single CorsFilter that init later feeds with the listener URLs. init reads the start properties,
 * builds the Listener, stores its URL as the default server URL and in the start properties, hands
 * all listener URLs to the CORS filter and to SSL redirect detection, and announces servlet
 * services over multicast DNS. reset stops the listener and the announcements, and restart calls
 * init again only after such a reset. Outside recovery mode the listener URL with its context path
 * is written to a web config file at startup and whenever vetoFinished reports no veto.
 */
package com.inet.webserver;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.http.MDNSServletService;
import com.inet.http.OriginChecker;
import com.inet.http.PluginServlet;
import com.inet.http.security.TrustAllTrustManager;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.mdns.MulticastDNS;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.acme.AcmeChallengeServlet;
import com.inet.webserver.acme.taskplanner.AcmeJobFactory;
import com.inet.webserver.api.WebServerInfo;
import com.inet.webserver.internal.JettyDumpWidget;
import com.inet.webserver.internal.WebServerInfoImpl;
import com.inet.webserver.maintenance.CertificateBackupTask;
import com.inet.webserver.structure.WebConfigKeys;
import com.inet.webserver.structure.WebServerStructureProvider;
import com.inet.webserver.taskplanner.SslReloadJobFactory;
import com.inet.webserver.webapi.WebServerApi;
import com.inet.webserver.webconfig.WebConfig;
import com.inet.webserver.webconfig.WebConfigFileManager;

import jakarta.servlet.Filter;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.AccessDeniedException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

import com.inet.shared.diagnostics.shared.DumpWidgetExtension;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * The WebServer plugin can be used to start an embedded web server.
 */
@PluginInfo( //
    id = "webserver", //
    internal = "jetty-http.jar;"//
        + "jetty-client.jar;"//
        + "jetty-io.jar;"//
        + "jetty-security.jar;"//
        + "jetty-server.jar;"//
        + "jetty-session.jar;"//
        + "jetty-ee11-servlet.jar;"//
        + "jetty-ee11-servlets.jar;"//
        + "jetty-util.jar;"//
        + "jetty-ee11-websocket-jakarta-server.jar;"//
        + "jetty-ee11-websocket-jakarta-client.jar;"//
        + "jetty-ee11-websocket-jakarta-common.jar;"//
        + "jetty-websocket-core-common.jar;"//
        + "jetty-websocket-core-client.jar;"//
        + "jetty-websocket-core-server.jar;"//
        + "jetty-websocket-jetty-api.jar;"//
        + "jetty-ee11-websocket-jetty-server.jar;"//
        + "jetty-ee11-websocket-servlet.jar;"//
        + "acme4j-client.jar;"//
        + "jose4j.jar;"//
        + "bc-fips.jar;"//
        + "bcpkix-fips.jar;"//
        + "bcutil-fips.jar;"//
        + "jetty-http2-server.jar;"//
        + "jetty-http2-common.jar;"//
        + "jetty-http2-hpack.jar;"//
        + "jetty-alpn-server.jar;"//
        + "jetty-alpn-java-server.jar;"//
        + "jetty-compression-common.jar;"//
        + "jetty-compression-server.jar;"//
        + "jetty-compression-gzip.jar", //
    group = "system", //
    flags = "core", //
    version = "26.10.216", //
    packages = "org.eclipse.jetty;"//
        + "com.inet.webserver", //
    optionalDependencies = "remotegui;"//
        + "taskplanner;"//
        + "diagnostics;"//
        + "webserver.http3;"//
        + "maintenance;"//
        + "webapi.core", //
    icon = "com/inet/webserver/structure/webserver_48.png" //
)
public class WebServerPlugin implements ServerPlugin {

    // The running listener; null before init and after reset, which restart uses to decide whether
    // to start again.
    Listener server;

    private MulticastDNS multicastDns;

    // Random for each plugin object and written into every web config file this object saves.
    private final UUID instanceId = UUID.randomUUID();

	// Kept so init can pass the listener URLs to the same instance registered as filter and origin
	// checker; init throws a NullPointerException if registerExtension has not run.
	private CorsFilter originChecker;

	/*
	 * Variables used to construct the web configuration structure dynamically.
	 */
	/**
	 * All messages specific to the construction of the web configuration structure.
	 */
	public static final I18nMessages MSG = new I18nMessages( "com.inet.webserver.structure.i18n.ConfigStructure",
			WebServerPlugin.class );

	
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 9910, Permission.CONFIGURATION ) {}, "configuration" );
        container.add( new HelpProviderImpl( "taskplanner", 9130, true, Permission.valueOfExistingOrCreate( "taskplanner" ), Permission.CONFIGURATION ) {}, "configuration", "taskplanner");
        container.add( new HelpProviderImpl( "webapi", 9135, true, Permission.valueOfExistingOrCreate( "taskplanner" ), Permission.CONFIGURATION ) {}, "webapi.core" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
		spm.register( ConfigStructureProvider.class, new WebServerStructureProvider() );
        spm.register( PluginServlet.class, new AcmeChallengeServlet() );

        // One instance is registered under both interfaces and kept in the field for init.
        originChecker = new CorsFilter();
        spm.register( OriginChecker.class, originChecker );
        spm.register( Filter.class, originChecker );

        spm.register( Filter.class, new SslRedirectFilter() );

        // These extensions belong to optional plugins, so each one is registered only through
        // runIfPluginLoaded for the named plugin.
        spm.runIfPluginLoaded( "taskplanner", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( JobFactory.class, new AcmeJobFactory() );
                spm.register( JobFactory.class, new SslReloadJobFactory() );
            }
        } );
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( @Nullable VetoType vetoType )
            {
                // Only a null veto type leads to a write. The write runs asynchronously on the
                // common fork-join pool, and server.getUrl() is read inside that task.
                if( vetoType == null )
                {
                    // this is invoked when the restart is successful OR when the server started
                    if( server != null && !ConfigurationManager.isRecoveryMode() )
                    {
                        // write the new listener context/port to the web config file
                        ForkJoinPool.commonPool().execute( () -> saveWebConfig( server.getUrl() ) );
                    }
                }
            }
         } );
        spm.register( WebServerInfo.class, WebServerInfoImpl.INSTANCE );
        spm.runIfPluginLoaded( "diagnostics", new Executable()
        {
            @Override
            public void execute()
            {
                // The supplier reads the server field each time it is called, so it follows the
                // listener that a later init creates.
                spm.register( DumpWidgetExtension.class, new JettyDumpWidget( () -> server.getServer() ) );
            }
        } );
        spm.runIfPluginLoaded( "maintenance", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( BackupTask.class, new CertificateBackupTask() );
            }
        } );
        spm.runIfPluginLoaded( "webapi.core", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( WebAPIExtension.class, new WebServerApi() );
            }
        } );
    }

    @Override
    @SuppressFBWarnings(value = { "PREDICTABLE_RANDOM", "URLCONNECTION_SSRF_FD" }, justification="no security random value; no user input is used")
    public void init( ServerPluginManager spm )
    {
        try
        {
            UserManager.getInstance();

            new WebConfigKeys();
            Properties props = spm.getStartProperties();
            // autodetectPort defaults to false and serverPort to 0. A port of 0 or less puts
            // ListenerSettings into its init mode with no plain connector added here. A
            // non-numeric serverPort throws NumberFormatException, which the IOException handler
            // below does not catch.
            boolean allInterfaces = Boolean.parseBoolean( props.getProperty( "autodetectPort", "false" ) );
            String bindAddress = props.getProperty( "bindAddress" );
            int port = Integer.parseInt( props.getProperty( "serverPort", "0" ) );
            boolean init = port <= 0;
            ListenerSettings ls = new ListenerSettings( init, allInterfaces, bindAddress );
            if( !init )
            {
                ls.addPlainConnector( port, allInterfaces, bindAddress );
            }
            // check that the current server and the recovery mode server are not running at the same time
            if( ConfigurationManager.isRecoveryMode() && !ConfigurationManager.isHelpCenterMode()  )
            {
                // Each recovery connector is probed only when a recovery-enabled instance UID
                // exists. An answer whose X-Server-UID header equals this UID means the normal
                // server is up on that address, and the thrown Error aborts startup.
                String currentUid = Persistence.getRecoveryEnabledInstance().getUID();
                if( currentUid != null )
                {
                    Configuration recoveryConfig = ConfigurationManager.getInstance()
                            .get( ConfigurationManager.getRecoveryConfiguration() );
                    ListenerSettings recLs = new ListenerSettings( recoveryConfig );
                    // Without a recovery configuration, the root context is probed.
                    String contextPath = recoveryConfig == null ? "/" : recoveryConfig.get( WebConfigKeys.LISTENER_CONTEXT );
                    for( ListenerConnector connector : recLs.getConnectors() )
                    {
                        // A malformed URL or a failure to open the connection is thrown outside
                        // the inner try, so it reaches the outer handler and ends init with an
                        // IOError.
                        URL url = new URL( connector.getUrl( true ) + contextPath );
                        URLConnection connection = url.openConnection();
                        // Each probe waits at most five seconds to connect and five seconds to
                        // read.
                        connection.setConnectTimeout( 5000 );
                        connection.setReadTimeout( 5000 );
                        TrustAllTrustManager.trustAllCertificates( connection, false );

                        try( InputStream is = connection.getInputStream() )
                        {
                            String header = connection.getHeaderField( "X-Server-UID" );
                            if( Objects.equals( header, Persistence.getRecoveryEnabledInstance().getUID() ) )
                            {
                                throw new Error( "Server is running on " + url
                                        + ". Please stop the server first before starting the recovery mananger." );
                            }
                        }
                        catch( IOException e )
                        {
                            // connection failed, so let's assume no server is running
                        }
                    }
                }
            }
            server = new Listener( ls );
            String urlString = server.getUrl();
            // In recovery mode no web config is written and the URL gets no context path;
            // otherwise the returned URL has the context appended.
            if( !ConfigurationManager.isRecoveryMode() )
            {
                urlString = saveWebConfig( urlString );
            }

            int localPos = urlString.indexOf( "localhost" );
            if( localPos != -1 )
            {
                String hostname = NetworkFunctions.getCanonicalLocalHostName();
                urlString = urlString.substring( 0, localPos ) + hostname + urlString.substring( localPos + 9 );
            }
            props.setProperty( "UrlString", urlString );
            ConfigKey.SERVER_URL.setDefault( urlString );
		    // serverUrl, used for the mDNS announcements below, is read back after the default has
		    // been set.
		    String serverUrl = ConfigKey.SERVER_URL.getCurrent();
            props.setProperty( "ServerPorts", server.getPortList() );
            String urlStrings = server.getUrls();
            props.setProperty( "UrlStrings", urlStrings );
            // Rebuilds the CORS allow list from all listener URLs.
            originChecker.setServerUrls( urlStrings );

            SslRedirectFilter.detectHttps( urlStrings );

            try
            {
                // Announcement failures of any kind are only logged, so they do not stop the
                // server from starting.
                List<MDNSServletService> services = spm.get( MDNSServletService.class );
                if( !services.isEmpty() && !ConfigurationManager.isRecoveryMode() )
                {
                    // The trailing slash is dropped so each service path spec can be appended
                    // directly.
                    if( serverUrl.endsWith( "/" ) )
                        serverUrl = serverUrl.substring( 0, serverUrl.length() - 1 );
                    multicastDns = new MulticastDNS();
                    // The name is random on each init and prefixed with "n".
                    String instanceName = "n" + Long.toHexString( new Random().nextLong() );
                    // The announced port is the one that the listener's URL names, where the server
                    // really listens, not the serverPort start property.
                    URL listenerUrl = new URL( urlString );
                    // Without an explicit port, the scheme default is used: 80 for http and 443
                    // for https.
                    port = listenerUrl.getPort() < 0 ? listenerUrl.getDefaultPort() : listenerUrl.getPort();
                    for( MDNSServletService service : services )
                    {
                        String serviceType = service.getMDNSServiceType();
                        multicastDns.publishService( serviceType, instanceName + "." + serviceType, port,
                                serverUrl + service.getPathSpec() );
                    }
                }
            }
            catch( Throwable t )
            {
                WebLog.LOG.warn( t );
            }
        }
        catch( IOException e )
        {
            // The IOException is logged, printed and rethrown as the unchecked IOError, because
            // init cannot declare checked exceptions.
            WebLog.LOG.fatal( e );
            e.printStackTrace();
            throw new IOError( e );
        }
    }

    @Override
    public void reset()
    {
        // Clearing the fields lets restart see that a new init is needed, and makes a second reset
        // do nothing.
        if( server != null )
        {
            server.stop();
            server = null;
        }
        if( multicastDns != null )
        {
            multicastDns.close();
            multicastDns = null;
        }
    }

    @Override
    public void restart()
    {
        // A running server is left as it is; only after reset does this start a new listener
        // through the singleton plugin manager.
        if( server == null )
        {
            init( ServerPluginManager.getInstance() );
        }
    }

    private String saveWebConfig( String url )
    {
        try
        {
            // A root context leaves the URL unchanged; any other context is URL-path-encoded and
            // appended.
            String context = WebServer.listenerContext.get();
            if( !"/".equals( context ) )
            {
                url = url + EncodingFunctions.encodeUrlPath( context );
            }
            // write the new listener context/port to the file
            URL newUrl = new URL( url );
            WebConfig webConfig = new WebConfig( newUrl, instanceId );
            new WebConfigFileManager().write( webConfig );
        }
        catch( AccessDeniedException ex )
        {
            // Missing write permission is only logged as a warning with its message, while other
            // I/O and security errors are logged as errors. In every case the URL, including any
            // appended context, is returned, so init carries on with it.
            WebLog.LOG.warn( ex.getMessage() );
        }
        catch( IOException | SecurityException ex )
        {
            WebLog.LOG.error( ex );
        }
        return url;
    }

}
