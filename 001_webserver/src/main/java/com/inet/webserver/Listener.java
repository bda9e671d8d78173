/*
 * Starts the embedded web server from ListenerSettings as soon as it is constructed. It validates
 * the settings, checks that Jetty can be loaded, resolves ports for auto-adjusting connectors,
 * then builds, initializes and starts a JettyServer. Fixed-port connectors come first and
 * auto-port ones after, each moved off any port a fixed connector claims on the same host. A
 * failed start is logged, the server is stopped, and the cause is rethrown as an IOException.
 * getUrl then picks a URL for reaching the server, and stop shuts it down.
 */
package com.inet.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;

import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.log.Log;

/**
 * This is the starting class for building an embedded jetty instance. This class enables the jetty logging with the
 * class {@link JettyLogger}. The whole configuration must be given in the constructor with the
 * {@link ListenerSettings} parameter.
 */
public class Listener {

    static {
        // initiate jetty bridge
        Log.setLog( new JettyLogger() );
    }

    /**
     * Null before a successful start and again after stop; stop checks this so it shuts the server
     * down only once.
     */
    private JettyServer jettyServer;

    /**
     * Holds fixed-port connectors first, then auto-port ones, so the session cookie uses a fixed
     * port when there is one.
     */
    private ArrayList<Connector> connectors;

    /**
     * Instantiates a new Listener.
     * 
     * @param settings settings could not be null. At least one connector needs to existing.
     * @throws IOException when the listener can not start. Read the exceptiontext.
     */
    public Listener( ListenerSettings settings ) throws IOException {
        start( settings );
    }

    private void start( ListenerSettings settings ) throws IOException {

        LogManager.getLogger( "Webserver" );
        if( settings == null ) {
            throw new IOException( "No settings defined. Starting the listener is not possible!" );
        }
        ArrayList<Connector> conList = settings.getConnectors();
        if( conList == null || conList.size() == 0 ) {
            throw new IOException( "No connectors added. At least one plain or secure connection must be set." );
        }

        // start listening
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // make sure there is always a valid context classloader at this stage.
        if( cl == null ) {
            Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
        }
        try {
            // check that the jetty server classes can be loaded
            getClass().getClassLoader().loadClass( "org.eclipse.jetty.server.Server" );
        } catch( Throwable e ) {
            String msg = "Could not start Listener.";
            JettyLogger.LOGGER.error( msg );
            JettyLogger.LOGGER.error( e );
            throw new IOException( msg, e );
        }
        // Points Jetty's own log class lookup at JettyLogger too, alongside the Log.setLog bridge
        // in the static block.
        System.setProperty( "org.eclipse.jetty.util.log.class", JettyLogger.class.getName() );
        ArrayList<Connector> alCAuto = new ArrayList<>();
        connectors = new ArrayList<>();
        for( Connector cs : conList ) {
            if( cs.isAutoPort() )
                alCAuto.add( cs );
            else
                connectors.add( cs );
        }
        for( Connector cs : alCAuto ) {
            int port = cs.getPort();
            if( ConfigurationManager.isRecoveryMode() ) {
                // In recovery mode, the search starts one above the configured port.
                port++;
            }
            boolean check = true;
            // findFreePort scans upward from port and stores the first free one in the connector.
            // If that port equals a fixed connector's port on the same host (two null hosts count
            // as the same), the search restarts one higher. Example: with a fixed and an auto
            // connector both at 9000, the fixed one is not bound yet, so 9000 looks free and
            // clashes; the next search from 9001 settles.
            while( port <= 65535 && check ) {
                // check use by other connectors
                if( cs.findFreePort( port ) ) {
                    boolean found = true;
                    for( Connector cNet : connectors ) {
                        if( cs.getPort() == cNet.getPort()
                                && ( cs.getHost() == null ? cNet.getHost() == null
                                        : cs.getHost().equals( cNet.getHost() ) ) ) {
                            port++;
                            found = false;
                            break;
                        }
                    }
                    if( found )
                        check = false;
                } else {
                    // findFreePort gives up at port 65000, so the start fails here.
                    throw new IOException( "Could not detect a free port for " + cs.getType() + " connector at port "
                            + cs.getPort() + " and bind address " + cs.getHost() );
                }
            }
            connectors.add( cs );
        }
        try {
            jettyServer = new JettyServer( connectors );
            jettyServer.init();
            jettyServer.startServer();
        } catch( Throwable e ) {
            try {
                // give it a chance to free the resources
                Thread.sleep( 100 );
            } catch( InterruptedException ee ) {
                // nothing
            }
            // Errors are logged before stop, so the cause appears first in the log. Any Throwable
            // that is not an IOException is wrapped, so callers see only IOException.
            logError( e );
            // try to stop all ports
            stop();
            if( e instanceof IOException ) {
                throw (IOException)e;
            } else {
                throw new IOException( e );
            }
        }
        for( Connector cs : connectors ) {
            JettyLogger.LOGGER.status( "Waiting for " + cs.getType() + " client requests on port " + cs.getPort()
                    + ( cs.getHost() == null ? "" : " at " + cs.getHost() ) + "." );
        }
    }

    private void logError( Throwable e ) {
        // Jetty bundles several start failures into a MultiException, and each one is logged on
        // its own.
        if( e instanceof MultiException ) {
            for( Throwable thr : ( (MultiException)e ).getThrowables() ) {
                logError( thr );
            }
        } else if( e instanceof BindException ) {
            // The message lists the ports of all connectors. With two connectors on 8080 and 8443
            // it reads port [8080, 8443]: followed by the error text; with one connector it reads
            // port 8080: without brackets.
            StringBuilder msg = new StringBuilder( "Listener can not create a server socket on port " );
            if( connectors.size() > 1 ) {
                msg.append( '[' );
            }
            for( int i = 0; i < connectors.size(); i++ ) {
                Connector cs = connectors.get( i );
                if( i > 0 ) {
                    msg.append( ", " );
                }
                msg.append( cs.getPort() );
                if( cs.getHost() != null ) {
                    msg.append( " at " ).append( cs.getHost() );
                }
            }
            if( connectors.size() > 1 ) {
                msg.append( ']' );
            }
            msg.append( ": " ).append( StringFunctions.getUserFriendlyErrorMessage( e ) );
            JettyLogger.LOGGER.fatal( msg.toString() );
        } else {
            JettyLogger.LOGGER.fatal( e );
        }
    }

    /**
     * Returns the URL as String for this listener.
     * 
     * @return url as String
     */
    String getUrl() {
        if( connectors == null || connectors.size() == 0 ) {
            throw new IllegalStateException( "No connector added to Listener. Please specify at least one connector." );
        }
        // A secure connector wins only if its certificate matches a host name of this machine,
        // since buildUrl(false) returns null otherwise. Failing that, the first connector gives a
        // fallback URL from its bind host, or localhost, and its port.
        for( Connector cs : connectors ) {
            if( "secure".equals( cs.getType() ) ) {
                String url = cs.buildUrl( false );
                if( url != null ) {
                    return url;
                }
            }
        }
        return connectors.get( 0 ).buildUrl( true );
    }

    /**
     * Stop the listener.
     */
    public void stop() {
        if( jettyServer != null ) {
            JettyLogger.LOGGER.warn( "Listener.stop" );
            try {
                jettyServer.stopServer();
            } catch( Exception e ) {
                JettyLogger.LOGGER.warn( "Stopping listener failed." );
                JettyLogger.LOGGER.warn( e );
            }
            // Reset even when stopping fails, so a second call does nothing.
            jettyServer = null;
        }
    }
}
