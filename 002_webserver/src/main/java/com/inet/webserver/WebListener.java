package com.inet.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;

/**
 * Single webserver.
 */
public class WebListener
{
    static
    {
        // Jetty's logging is redirected once per class load, before any server is created.
        Log.setLog( new JettyLogAdapter() );
    }

    private ArrayList<ServerConnector2> connectors;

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

        // Some threads have no context class loader, so one is set here before Jetty classes are
        // loaded.
        if( Thread.currentThread().getContextClassLoader() == null )
        { // make sure a context class loader is set
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
        }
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

        // Plain connectors are kept first and secure ones appended afterwards, so the secure
        // connectors can move away from ports the plain ones already use.
        ArrayList<ServerConnector2> sslConnectors = new ArrayList<>();
        this.connectors = new ArrayList<>();
        for( ServerConnector2 serverConnector : connectors )
        {
            if( serverConnector.isSecure() )
            {
                sslConnectors.add( serverConnector );
            }
            else
            {
                this.connectors.add( serverConnector );
            }
        }

        for( ServerConnector2 secureConnector : sslConnectors )
        {
            // In recovery mode the secure search starts one port higher.
            int searchPort = ConfigurationManager.isRecoveryMode() ? secureConnector.getPort() + 1 : secureConnector.getPort();
            while( searchPort <= 65535 )
            {
                // findFreePort presumably updates the connector's port. If it finds none, startup
                // aborts.
                if( !secureConnector.findFreePort( searchPort ) )
                {
                    throw new IOException( "Could not detect a free port for " + secureConnector.getProtocol() + " connector at port " +
                                    secureConnector.getPort()+" and bind address " + secureConnector.getHost2() );
                }

                //Check if an existing Connector uses the port in the secureConnector.
                boolean portNotAllowed = false;
                for( ServerConnector2 connector : this.connectors )
                {
                    // A conflict needs both the same port and the same host, with null matching
                    // only null. On a conflict the search continues from the next port.
                    if( secureConnector.getPort() == connector.getPort() &&
                        (secureConnector.getHost2() == null ? connector.getHost2() == null : secureConnector.getHost2().equals(connector.getHost2())))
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
            this.connectors.add( secureConnector );
        }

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
                // A short pause before logging and stopping after a failed start.
                Thread.sleep( 100 );
            }
            catch( InterruptedException e )
            {
                // ignore
            }
            logStartupFailure( t );
            // Stopping releases any sockets that were already bound, so a retry can bind them
            // again.
            stopListener();
            if( t instanceof IOException )
            {
                throw (IOException)t;
            }
            throw new IOException( t );
        }

        for( ServerConnector2 connector : this.connectors )
        {
            JettyLogAdapter.log.status( "Waiting for " + connector.getProtocol() + " client requests on port " +
                                        connector.getPort() +
                                        ( connector.getHost2() == null ? "" : " at " + connector.getHost2() ) +
                                        "." );
        }
    }

    private void logStartupFailure( Throwable t )
    {
        if (t instanceof MultiException) {
            // A MultiException is unpacked so that each cause is logged by its own kind.
            for (Throwable throwable : (List<Throwable>)((MultiException)t).getThrowables()) 
                logStartupFailure(throwable);
        } else if( t instanceof BindException )
        {
            StringBuilder connectingPort = new StringBuilder();
            connectingPort.append( "Listener can not create a server socket on port " );
            // With several connectors the ports are bracketed, because the bind failure does not
            // say which port failed.
            if( connectors.size() > 1 )
                connectingPort.append( '[' );
            for( int i = 0; i < connectors.size(); i++ )
            {
                ServerConnector2 connector = connectors.get( i );
                if( i > 0 )
                {
                    connectingPort.append( ", " );
                }
                connectingPort.append( connector.getPort() );
                if( connector.getHost2() != null )
                {
                    connectingPort.append( " at " ).append( connector.getHost2() );
                }
            }
            if( connectors.size() > 1 )
                connectingPort.append( ']' );
            connectingPort.append( ": " ).append( StringFunctions.getUserFriendlyErrorMessage( t ) );
            JettyLogAdapter.log.fatal( connectingPort.toString() );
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
        // The URL calls are valid only after a successful constructor, because startListener fills
        // the connectors list.
        if( connectors == null || connectors.size() == 0 )
        {
            throw new IllegalStateException( "No connector added to Listener. Please specify at least one connector." );
        }

        for( ServerConnector2 serverConnector : connectors )
        {
            // A secure connector with a non-null base URL is preferred, and the first connector is
            // used otherwise.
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
            // The field is cleared even if stopping fails, so a repeated stop does nothing.
            server = null;
        }
    }

    String getPortList()
    {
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
