/*
 * Starts one embedded web server for a set of connectors and reports its URLs and ports. The
 * constructor does all the work: it checks the settings and that Jetty can be loaded, puts
 * fixed-port connectors first, resolves ports for autodetect connectors, then configures and
 * starts a JettyWebServer. On any startup failure it logs the cause, stops the server and throws
 * an IOException, so a constructor that returns has started its server. The URL and port getters
 * read the ordered connector list, and stopListener may be called repeatedly.
 */
package com.inet.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.webserver.webconfig.WebConfig;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;

/**
 * Single webserver.
 */
public class WebListener
{
    /**
     * Runs once when the class loads, before any listener exists, so Jetty's own messages already
     * go through JettyLogAdapter.
     */
    static
    {
        Log.setLog( new JettyLogAdapter() );
    }

    /**
     * Set by startListener: fixed-port connectors first, then autodetect connectors with their
     * resolved ports. The URL and port getters and the bind failure message read it in this order.
     */
    private ArrayList<ServerConnector2> connectors;

    /**
     * Null before start, after a failed start and after stopListener.
     */
    private JettyWebServer server;

    /**
     * Creates a listener from the given settings.
     *
     * @param settings the settings
     * @throws IOException if an I/O error occurs.
     */
    public WebListener( ListenerSettings settings ) throws IOException
    {
        startListener( settings );
    }

    private void startListener( ListenerSettings settings ) throws IOException
    {
        // enable the client logger
        LogManager.getLogger( "Webserver" );

        if( settings == null )
        {
            throw new IOException( "No settings defined. Starting the listener is not possible!" );
        }

        ArrayList<ServerConnector2> connectors = settings.getConnectors();
        if( connectors == null || connectors.size() == 0 )
        {
            throw new IOException( "No connectors added. At least one plain or secure connection must be set." );
        }

        // A context class loader is installed only when the thread has none; an existing one is
        // kept.
        if( Thread.currentThread().getContextClassLoader() == null )
        { // make sure a context class loader is set
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
        }
        // Loading Jetty's Server class here turns a missing Jetty into an IOException with the
        // cause logged.
        try
        {
            // test jetty server to get a good error message
            getClass().getClassLoader().loadClass( "org.eclipse.jetty.server.Server" );
        }
        catch( Throwable t )
        {
            String msg = "Could not start Listener.";
            JettyLogAdapter.log.error( msg );
            JettyLogAdapter.log.error( t );
            throw new IOException( msg, t );
        }

        // Overwrite Jetty's logging
        System.setProperty( "org.eclipse.jetty.util.log.class", JettyLogAdapter.class.getName() );

        // Fixed-port connectors are kept first and autodetect ones appended afterwards, so the
        // autodetect connectors can move away from ports the fixed ones already use.
        ArrayList<ServerConnector2> autodetectConnectors = new ArrayList<>();
        this.connectors = new ArrayList<>();
        for( ServerConnector2 serverConnector : connectors )
        {
            if( serverConnector.isAutodetectPort() )
            {
                autodetectConnectors.add( serverConnector );
            }
            else
            {
                this.connectors.add( serverConnector );
            }
        }

        // Each autodetect connector searches from its own port, or one higher in recovery mode. A
        // found port used by a connector already in the list on the same host restarts the search
        // one port higher. Earlier autodetect connectors count too, because each one is appended
        // once its port is settled.
        for( ServerConnector2 autodetectConnector : autodetectConnectors )
        {
            // In recovery mode the port search starts one port higher.
            int searchPort = ConfigurationManager.isRecoveryMode() ? autodetectConnector.getPort() + 1 : autodetectConnector.getPort();
            while( searchPort <= WebConfig.MAX_PORT )
            {
                // findFreePort updates the connector's port when it finds one. If it finds none,
                // startup aborts.
                if( !autodetectConnector.findFreePort( searchPort ) )
                {
                    throw new IOException( "Could not detect a free port for " + autodetectConnector.getProtocol() + " connector at port " +
                                    autodetectConnector.getPort()+" and bind address " + autodetectConnector.getHost() );
                }

                //Check if an existing Connector uses the port in the autodetectConnector.
                boolean portNotAllowed = false;
                for( ServerConnector2 connector : this.connectors )
                {
                    // Hosts match when both are null or when they are equal strings; a null host
                    // and a named host on the same port do not count as a clash.
                    if( autodetectConnector.getPort() == connector.getPort() &&
                        (autodetectConnector.getHost() == null ? connector.getHost() == null : autodetectConnector.getHost().equals(connector.getHost())))
                    {
                        searchPort++;
                        portNotAllowed = true;
                        break;
                    }
                }
                if( !portNotAllowed )
                {
                    break;
                }
            }
            this.connectors.add( autodetectConnector );
        }

        // A failure in building, configuring or starting the server is logged, the server is
        // stopped, and the error is rethrown as an IOException.
        try
        {
            server = new JettyWebServer( this.connectors );
            server.configure();
            server.startServer();
        }
        catch( Throwable t )
        {
            try
            {
                // Pauses 100 ms before logging; an interrupt during the pause is swallowed.
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                // ignore
            }
            logStartupFailure( t );
            // The server field is already set, so a partly started server is stopped and cleared.
            stopListener();
            if( t instanceof IOException )
            {
                throw (IOException)t;
            }
            throw new IOException( t );
        }

        // One status line per connector, for example "Waiting for secure client requests on port
        // 8443 at 10.0.0.1.".
        for( ServerConnector2 connector : this.connectors )
        {
            JettyLogAdapter.log.status( "Waiting for " + connector.getProtocol() + " client requests on port " +
                                        connector.getPort() +
                                        ( connector.getHost() == null ? "" : " at " + connector.getHost() ) +
                                        "." );
        }
    }

    private void logStartupFailure( Throwable t )
    {
        if (t instanceof MultiException) {
            for (Throwable throwable : ((MultiException)t).getThrowables()) 
                logStartupFailure(throwable);
        } else if( t instanceof BindException )
        {
            StringBuilder message = new StringBuilder();
            message.append( "Listener can not create a server socket on port " );
            if( connectors.size() > 1 )
                message.append( '[' );
            for( int i = 0; i < connectors.size(); i++ )
            {
                ServerConnector2 connector = connectors.get( i );
                if( i > 0 )
                {
                    message.append( ", " );
                }
                message.append( connector.getPort() );
                if( connector.getHost() != null )
                {
                    message.append( " at " ).append( connector.getHost() );
                }
            }
            if( connectors.size() > 1 )
                message.append( ']' );
            message.append( ": " ).append( StringFunctions.getUserFriendlyErrorMessage( t ) );
            JettyLogAdapter.log.fatal( message.toString() );
        }
        else
        {
            JettyLogAdapter.log.fatal( t );        
        }
    }

    /**
     * Returns the base URL (with the context path) of this listener.
     * @return the base URL (with the context path) of this listener
     */
    String getUrl()
    {
        // Prefers the first secure connector whose getBaseUrl(false) is not null; otherwise it
        // returns the first connector's getBaseUrl(true).
        if( connectors == null || connectors.size() == 0 )
        {
            throw new IllegalStateException( "No connector added to Listener. Please specify at least one connector." );
        }

        for( ServerConnector2 serverConnector : connectors )
        {
            if( "secure".equals( serverConnector.getProtocol() ) )
            {
                String baseUrl = serverConnector.getBaseUrl( false );
                if( baseUrl != null )
                    return baseUrl;
            }
        }

        return connectors.get( 0 ).getBaseUrl( true );
    }

    @Nonnull
    String getUrlList()
    {
        // Comma-separated base URLs in connector order, fixed-port connectors first; an empty list
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for( ServerConnector2 serverConnector : connectors )
        {
            if( sb.length() > 0 )
                sb.append( "," );
            sb.append( serverConnector.getBaseUrl( true ) );
        }
        return sb.toString();
    }

    /**
     * Terminates the listener and frees all native communication handles.
     */
    public void stopListener()
    {
        // A second call finds server null and does nothing. A failed stop is logged as a warning,
        // and the field is still cleared.
        if( server != null )
        {
            JettyLogAdapter.log.warn( "Listener.stop" );
            try
            {
                server.stopServer();
            }
            catch( Exception e )
            {
                JettyLogAdapter.log.warn( "Stopping listener failed." );
                JettyLogAdapter.log.warn( e );
            }
            server = null;
        }
    }

    String getPortList()
    {
        // Comma-separated ports in connector order, for example "8080,8443".
        StringBuilder sb = new StringBuilder();
        for( ServerConnector2 connector : connectors )
        {
            if( sb.length() > 0 )
                sb.append( "," );
            sb.append( connector.getPort() );
        }
        return sb.toString();
    }
}
