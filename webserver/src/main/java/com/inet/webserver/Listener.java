package com.inet.webserver;

import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.webserver.webconfig.WebConfig;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Startet, verwaltet und beendet den Webserver.
 */
public class Listener {

	/** Anwendungsklasse, die der Anstoß zum eintreffen von Requests ist */
	private WebServer server = null;

	/**
	 * Eine Liste der einzelnen Verbindungen
	 */
	private ArrayList<ListenerConnector> connectors;

	/**
	 * Erstellt einen Listener. Dieser startet dann sofort.
	 * 
	 * @param settings die Einstellungen
	 * @throws IOException wenn der Listener nicht gestartet werden konnte.
	 */
	public Listener( ListenerSettings settings ) throws IOException {
		start( settings );
	}

	/**
	 * Startet den Server.
	 * 
	 * @param settings Einstellungen für den Server.
	 * @throws IOException wenn der Listener nicht gestartet werden konnte.
	 */
	private void start( ListenerSettings settings ) throws IOException {
		LogManager.getLogger( "Webserver" );

		// Werte ermitteln und prüfen.
		if( settings == null) {
			throw new IOException( "No settings defined. Starting the listener is not possible!" );
		}
		ArrayList<ListenerConnector> configuredConnectors = settings.getConnectors();
		if( configuredConnectors == null || configuredConnectors.size() == 0 ) {
			throw new IOException( "No connectors added. At least one plain or secure connection must be set." );
		}

		// Jetties Klassenlader setzen
		if( Thread.currentThread().getContextClassLoader() == null ) {
			// Only a missing context class loader is replaced here; the loader is set again
			// unconditionally just before the server is built.
			Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
		}

		// Prüfen, ob die Jetty-Klassen geladen werden können.
		try {
			// Checks early that the Jetty server class can be loaded, so a missing library is
			// logged and reported as an IOException instead of failing later inside WebServer.
			Objects.requireNonNull( getClass().getClassLoader() ).loadClass( "org.eclipse.jetty.server.Server" );
		} catch( Throwable e ) {
			String msg = "Could not start Listener.";
			WebLog.LOG.error( msg );
			WebLog.LOG.error( e );
			throw new IOException( msg, e );
		}

		// Logger für Jetty setzen
		System.setProperty( "org.eclipse.jetty.util.log.class", WebLog.class.getName() );

		/*
		 * Freie Ports fuer alle Connectoren ermitteln und das Server-Objekt erzeugen. Damit der Port frei bleibt,
		 * muessen beide Aktionen im unmittelbaren Zusammenhang stehen
		 */
		ArrayList<ListenerConnector> autodetectedConnectors = new ArrayList<>();
		connectors = new ArrayList<>();

		// Fixed-port connectors are collected first, so the port search below can skip their
		// ports; autodetected connectors end up after them in the list.
		for( ListenerConnector connector : configuredConnectors ) {
			if( connector.isAutodetectPort() ) {
				autodetectedConnectors.add( connector );
			} else {
				connectors.add( connector );
			}
		}
		for( ListenerConnector connector : autodetectedConnectors ) {
			int port = connector.getPort();
			// Recovery mode starts one above the configured port, e.g. configured 8080 makes the
			// search begin at 8081, so the recovery instance does not take the regular port.
			if( ConfigurationManager.isRecoveryMode() ) {
				port++;
			}
			// A connector is placed on the first port from its configured one that detectFreePort
			// accepts and that no fixed-port connector with the same bind address already claims;
			// a false result from detectFreePort aborts the whole start.
			for( ; port <= WebConfig.MAX_PORT; port++ ) {
				if( !connector.detectFreePort( port ) ) {
					throw new IOException( "Could not detect a free port for " + connector.getType() + " connector at port "
							+ connector.getPort() + " and bind address " + connector.getBindAddress() );
				}
				// Bind addresses match when both are null or equal; the same port on a different
				// bind address does not count as a conflict.
				boolean portIsInUse = false;
				for( ListenerConnector fixedConnector : connectors ) {
					if( connector.getPort() == fixedConnector.getPort() && (connector.getBindAddress() == null ? fixedConnector.getBindAddress() == null
							: connector.getBindAddress().equals( fixedConnector.getBindAddress() )) ) {
						portIsInUse = true;
						break;
					}
				}
				if( !portIsInUse ) {
					break;
				}
			}
			// The connector is appended even when the loop ran past 65535 without a break.
			connectors.add( connector );
		}

		// Server erzeugen und starten
		try {
			Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
			server = new WebServer( connectors );
			server.configureServer();
			server.startServer();
		} catch( Throwable t ) {
			// kurz warten, bevor der Server gestoppt wird
			try {
				// Waits 100 ms before the error is reported and the server is stopped; an
				// interrupt during this wait is ignored.
				Thread.sleep( 100 );
			} catch( InterruptedException e ) {
			}
			reportStartError( t );
			// Stopping here releases whatever the partly started server already holds before the
			// exception goes to the caller.
			stop();
			// IOExceptions are rethrown unchanged; any other Throwable, including Errors, is
			// wrapped in an IOException.
			if( t instanceof IOException ) {
				throw (IOException)t;
			}
			throw new IOException( t );
		}
		for( ListenerConnector connector : connectors ) {
			WebLog.LOG.status( "Waiting for " + connector.getType() + " client requests on port " + connector.getPort()
					+ (connector.getBindAddress() == null ? "" : " at " + connector.getBindAddress()) + "." );
		}
	}

	/**
	 * Gibt den Startfehler im Log aus.
	 * 
	 * @param t der abgesetzte Fehler.
	 */
	private void reportStartError( Throwable t ) {
		if( t instanceof BindException ) {
			StringBuilder bindError = new StringBuilder( "Listener can not create a server socket on port " );
			if( connectors.size() > 1 ) {
				bindError.append( '[' );
			}
			for( int i = 0; i < connectors.size(); i++ ) {
				ListenerConnector c = connectors.get( i );
				if( i > 0 ) {
					bindError.append( ", " );
				}
				bindError.append( c.getPort() );
				if( c.getBindAddress() != null ) {
					bindError.append( " at " ).append( c.getBindAddress() );
				}
			}
			if( connectors.size() > 1 ) {
				bindError.append( ']' );
			}
			bindError.append( ": " ).append( StringFunctions.getUserFriendlyErrorMessage( t ) );
			WebLog.LOG.fatal( bindError.toString() );
		} else {
			WebLog.LOG.fatal( t );
		}
	}

	/**
	 * Liest die URL zurück, über die der Server erreichbar ist. Wenn ein SSL Connector eine URL liefert, wird die
	 * SSL-URL geliefert. Ansonsten die URL des ersten Connectors.
	 * 
	 * @return die Zugriffs-URL des Servers
	 */
	String getUrl() {
		// Throws when no connectors exist, that is when start never reached the connector setup.
		if( connectors == null || connectors.size() == 0 ) {
			throw new IllegalStateException( "No connector added to Listener. Please specify at least one connector." );
		}
		// https has prio
		for( ListenerConnector con : connectors ) {
			if( "secure".equals( con.getType() ) ) {
				String ret = con.getUrl( false );
				if( ret != null ) {
					return ret;
				}
			}
		}
		return connectors.get( 0 ).getUrl( true );
	}

	/**
	 * Liest die URLs zurück, über die der Server erreichbar ist.
	 * 
	 * @return die Zugriffs-URLs des Servers
	 */
	@Nonnull
	String getUrls() {
		StringBuilder ret = new StringBuilder();
		// Assumes start has set the connector list; an empty list gives an empty string.
		for( ListenerConnector con : connectors ) {
			if( ret.length() > 0 ) {
				ret.append( "," );
			}
			ret.append( con.getUrl( true ) );
		}
		return ret.toString();
	}

	/**
	 * Beendet den Server
	 */
	public void stop() {
		// Safe to call repeatedly; after the first call the server is null and later calls do
		// nothing, even when stopping failed.
		if( server != null ) {
			WebLog.LOG.warn( "Listener.stop" );
			try {
				server.stopServer();
			} catch( Exception e ) {
				WebLog.LOG.warn( "Stopping listener failed." );
				WebLog.LOG.warn( e );
			}
			server = null;
		}
	}

	/**
	 * Ermittelt die Portnummer die von Jetty verwendet werden
	 * 
	 * @return Liste der Portnummer, die von Jetty verwendet werden
	 */
	String getPortList() {
		StringBuilder ret = new StringBuilder();
		for( ListenerConnector con : connectors ) {
			if( ret.length() > 0 ) {
				ret.append( "," );
			}
			ret.append( con.getPort() );
		}
		return ret.toString();
	}

	/**
	 * The current webserver
	 *
	 * @return the server
	 */
	public WebServer getServer() {
		return server;
	}

}
