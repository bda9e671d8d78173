package com.inet.webserver;

import com.inet.webserver.structure.CertificateRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.ssl.X509;

/**
 * The representation of a connector for the Listener.
 */
public class Connector {

    private String type;

    private int port;

    private String host;

    private CertificateLoader certificateReader;

    private boolean autoPort;

    private SslContextFactory sslContextFactory;

    /**
     * Create a plain connector.
     * 
     * @param port local port
     * @param autoAdjustPort set to true for autoadjusting the port number
     * @param host bind this connector to the given address and use host name
     */
    public Connector( int port, boolean autoAdjustPort, String host ) {
        this.port = port;
        this.autoPort = autoAdjustPort;
        this.host = host;
        this.type = "plain";
    }

    /**
     * Create a secure connector.
     * 
     * @param port local port
     * @param autoAdjustPort set to true for autoadjusting the port number
     * @param host bind this connector to the given address and use host name
     * @param privateKeyUrl the URL to the RSA private key for SSL
     * @param certificateUrl the URL to the certificate
     * @throws IOException if an error occurs while reading the certificates
     */
    public Connector( int port, boolean autoAdjustPort, String host, URL privateKeyUrl, URL certificateUrl )
            throws IOException {
        this.port = port;
        this.autoPort = autoAdjustPort;
        this.host = host;
        this.certificateReader = new CertificateLoader( certificateUrl, privateKeyUrl );
        this.type = "secure";

        try {
            Collection<? extends Certificate> certs = this.certificateReader.getCertificates();
            // The secure connector fails at construction if the loader gives no certificate or no
            // private key, instead of failing when the server starts.
            if( certs == null || certs.size() == 0 ) {
                throw new IOException( "No SSL certificate." );
            }
        } catch( GeneralSecurityException e ) {
            throw new IOException( "Certificate not valid.", e );
        }
        try {
            PrivateKey key = this.certificateReader.getPrivateKey();
            if( key == null ) {
                throw new IOException( "No private key." );
            }
        } catch( GeneralSecurityException e ) {
            throw new IOException( "Private key not valid. Needs to be a PKCS8 encoded key.", e );
        }
    }

    /**
     * Is the port for this connector selected by the system and free.
     * 
     * @return true if port is selected by system
     */
    public boolean isAutoPort() {
        return autoPort;
    }

    /**
     * Get the bind address of this connector.
     * 
     * @return null or a bind address
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the port number.
     * 
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Get the type of the connector.
     * 
     * @return "secure" or "plain"
     */
    public String getType() {
        return type;
    }

    /**
     * Get the certificate loader for SSL connector.
     * 
     * @return certificate loader
     */
    public CertificateLoader getCertificateReader() {
        if( certificateReader == null ) {
            throw new IllegalArgumentException(
                    "This connector must be of type 'secure' to provide a ssl certificate reader." );
        }
        return certificateReader;
    }

    /**
     * Find a free port for this connector.
     * 
     * @param port the port
     * @return true if a free port has found
     */
    public boolean findFreePort( int port ) {
        // Only auto-port connectors search. For others this always returns false.
        if( autoPort ) {
            ServerSocket socket;
            Socket probeSocket;
            // The search stops below 65000, not at 65535. On success the free port is stored in
            // this connector.
            for( int pr = port; pr < 65000; pr++ ) {
                try {
                    socket = new ServerSocket( pr );
                    socket.close();
                    try {
                        probeSocket = new Socket( "127.0.0.1", pr );
                        probeSocket.close();
                    } catch( IOException ee ) {
                        this.port = pr;
                        return true;
                    }
                } catch( IOException e ) {
                    // do nothing
                }
            }
        }
        return false;
    }

    void setSslContextFactory( SslContextFactory sslContextFactory ) {
        this.sslContextFactory = sslContextFactory;
    }

    /**
     * Generate the URL of this connection.
     * 
     * @param allowFallback true to return a fallback URL if no host name matches the certificate
     * @return URL or null
     */
    String buildUrl( boolean allowFallback ) {
        if( this.sslContextFactory != null ) {
            try {
                // Only the first alias in the key store is checked against the host names of the
                // local interfaces.
                String alias = this.sslContextFactory.getAliases().iterator().next();
                X509 x509 = this.sslContextFactory.getX509( alias );

                Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                while( enumeration.hasMoreElements() ) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while( addresses.hasMoreElements() ) {
                        InetAddress inetAddress = addresses.nextElement();
                        String hostName = inetAddress.getCanonicalHostName();
                        if( x509.matches( hostName ) ) {
                            CertificateRegistry.registerCertificates( getCertificateReader().getCertificates() );
                            return "https://" + hostName + ":" + getPort();
                        }
                    }
                }
            } catch( Exception ex ) {
                JettyLogger.LOGGER.error( ex );
            }
            // If no host name matches, secure connectors return null unless a fallback is asked
            // for.
            if( !allowFallback ) {
                return null;
            }
        }
        return ( "secure".equals( getType() ) ? "https" : "http" ) + "://"
                + ( getHost() == null ? "localhost" : getHost() ) + ":" + getPort();
    }
}
