package com.inet.webserver;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.webserver.structure.WebserverStructureProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;

import javax.annotation.SuppressFBWarnings;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.ssl.X509;

/**
 * Jetty connector wrapper. Either plain or secure.
 */
public class ServerConnector2 {

    /**
     * Replaced by findFreePort when a scan finds an open port; otherwise the value given to the
     * constructor.
     */
    private int port;

    private String protocol;

    private String host;

    private SslCertificateReader certificateReader;

    private boolean autodetectPort;

    private SslContextFactory sslContextFactory;

    /**
     * Empty string means "not yet resolved"; null means resolution failed with fallback
     * disallowed, so later strict calls return null without retrying.
     */
    private String baseUrl = "";

    /**
     * Create a plain connector
     * 
     * @param port the port to create the connector on
     * @param autodetectPort true if a port change is allowed on the connector
     * @param host optional host
     */
    public ServerConnector2( int port, boolean autodetectPort, String host )
    {
        this.port = port;
        this.autodetectPort = autodetectPort;
        this.host = host;
        // getBaseUrl compares this exact string to pick the scheme, so it must stay "secure" or
        // "plain".
        protocol = "plain";
    }

    /**
     * Create a secure connector
     * 
     * @param port the port to create the connector on
     * @param autodetectPort true if a port change is allowed on the connector
     * @param host optional host
     * @param certificateUrl url to the certificate
     * @param privateKeyUrl url to the private key
     * @throws IOException thrown if the certificate or the private key is missing or not valid
     */
    public ServerConnector2( int port, boolean autodetectPort, String host, URL certificateUrl, URL privateKeyUrl )
        throws IOException
    {
        this.port = port;
        this.autodetectPort = autodetectPort;
        this.host = host;
        certificateReader = new SslCertificateReader( certificateUrl, privateKeyUrl );
        protocol = "secure";

        // Both the certificate and the key are read here so a bad secure setup fails when the
        // connector is built, not later on first use.
        try
        {
            // A null or empty result from the reader counts as missing, not as invalid.
            Collection<? extends Certificate> certificates = certificateReader.getCertificates();
            if( certificates == null || certificates.size() == 0 )
            {
                throw new IOException( "No SSL certificate." );
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Certificate not valid.", e );
        }

        try
        {
            if( certificateReader.getPrivateKey() == null )
            {
                throw new IOException( "No private key." );
            }
        }
        catch( GeneralSecurityException e )
        {
            throw new IOException( "Private key not valid. Needs to be a PKCS8 encoded key.", e );
        }
    }

    /**
     * Get the autodetect state. If true the port can be changed.
     *
     * @return true if the port can be changed
     */
    public boolean isAutodetectPort()
    {
        return autodetectPort;
    }

    /**
     * Wrapped value of host.
     *
     * @return the host or null
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Wrapped value of port.
     *
     * @return the port 1-65535
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Wrapped value of protocol. Either plain or secure.
     *
     * @return the protocol
     */
    public String getProtocol()
    {
        return protocol;
    }

    /**
     * Returns the SslCertificateReader. This is only supported for secure connectors.
     *
     * @return the SSL certificate
     */
    public SslCertificateReader getCertificateReader()
    {
        // Only the secure constructor sets the reader, so plain connectors always throw here.
        if( certificateReader == null )
        {
            throw new IllegalArgumentException(
                "This connector must be of type 'secure' to provide a ssl certificate reader." );
        }
        return certificateReader;
    }

    /**
     * Search a free port for this connector, starting at the given port.
     *
     * @param port the first port to be checked
     * @return true if a free port was found and set on this connector.
     */
    @SuppressFBWarnings( value = { "UNENCRYPTED_SERVER_SOCKET", "UNENCRYPTED_SOCKET" }, justification = "only free port scan" )
    public boolean findFreePort( int port )
    {
        // The autodetect flag means the port may be changed; without it the port stays fixed and no
        // scan is made.
        if( !autodetectPort )
        {
            return false;
        }
        // Only ports below 65000 are tried, so a start port of 65000 or more returns false at
        // once.
        for( int i = port; i < 65000; i++ )
        {
            try
            {
                // Binding proves no other socket owns the port on all addresses; the socket is
                // closed again immediately.
                ServerSocket socket = new ServerSocket( i );
                socket.close();
                try
                {
                    // A successful local connect means something still accepts on the port, so it
                    // counts as used even though the bind succeeded.
                    Socket probeSocket = new Socket( "127.0.0.1", i );
                    probeSocket.close();
                    // Already in use -> try another port
                    continue;
                }
                catch( IOException e )
                {
                    // this is expected, because we just search a free port
                }
                // Only here is the field changed; on failure the old port stays.
                this.port = i;
                return true;
            }
            catch( IOException e )
            {
                // do nothing, search for another port
            }
        }
        return false;
    }

    /**
     * @param sslContextFactory factory with the SSL connection data
     */
    void setSslContextFactory( SslContextFactory sslContextFactory )
    {
        this.sslContextFactory = sslContextFactory;
    }

    /**
     * Get the url for this connection.
     *
     * @param allowFallback true to allow a fallback method if the server name cannot be found or the certificate does
     *            not match the server name. The fallback may use the host name.
     * @return the base url or null if not found
     */
    String getBaseUrl( boolean allowFallback )
    {
        // The lookup runs only while unresolved; a found URL is cached and never recomputed.
        if( "".equals( baseUrl ) )
        {
            // Without an SSL factory nothing is cached and the fallback URL is returned on every
            // call.
            if( sslContextFactory != null )
            {
                try
                {
                    // Only the first alias of the key store is checked; an empty alias set throws
                    // and is logged below.
                    String alias = sslContextFactory.getAliases().iterator().next();
                    X509 x509 = sslContextFactory.getX509( alias );
                    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                    String serverUrl = ConfigKey.SERVER_URL.getCurrent();
                    // The configured server URL is preferred; interfaces are scanned only if it is
                    // unset or not covered by the certificate.
                    if( !StringFunctions.isEmpty( serverUrl ) )
                    {
                        String serverName = new URL( serverUrl ).getHost();
                        if( x509.matches( serverName ) )
                        {
                            // do a final check to ensure that we have all prerequisites ok
                            WebserverStructureProvider.verifyCertificateChain( getCertificateReader().getCertificates() );
                            // all ok
                            baseUrl = "https://" + serverName + ":" + getPort();
                            return baseUrl;
                        }
                    }
                    // The loop ends on the first canonical name the certificate matches.
                    while( networkInterfaces.hasMoreElements() )
                    {
                        NetworkInterface networkInterface = networkInterfaces.nextElement();
                        // Interfaces that are down are skipped so the URL names a reachable host.
                        if( !networkInterface.isUp() )
                        {
                            continue;
                        }
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        while( inetAddresses.hasMoreElements() )
                        {
                            InetAddress inetAddress = inetAddresses.nextElement();
                            String cn = NetworkFunctions.getCanonicalHostName( inetAddress );
                            if( x509.matches( cn ) )
                            {
                                // do a final check to ensure that we have all prerequisites ok
                                WebserverStructureProvider.verifyCertificateChain( getCertificateReader().getCertificates() );
                                // all ok
                                baseUrl = "https://" + cn + ":" + getPort();
                                return baseUrl;
                            }
                        }
                    }
                }
                catch( CertificateException e )
                {
                    // Certificate problems that map to a warning message log the readable text
                    // instead of the stack trace.
                    ConfigValidationMsg msg = new WebserverStructureProvider().createCertificateMessage( e, Locale.getDefault() );
                    if( msg.getType() == ConfigValidationMsg.Type.Warning )
                    {
                        JettyLogAdapter.log.error( msg.getMsg() );
                    }
                    else
                    {
                        JettyLogAdapter.log.error( e );
                    }
                }
                catch( Exception e )
                {
                    JettyLogAdapter.log.error( e );
                }
                // A failure with strict mode stores null, so later strict calls skip the costly
                // lookup.
                if( !allowFallback )
                {
                    baseUrl = null;
                    return null;
                }
            }
        }
        else if( !allowFallback || baseUrl != null )
        {
            return baseUrl;
        }
        return ("secure".equals( getProtocol() ) ? "https" : "http") + "://"
            + (getHost() == null ? "localhost" : getHost()) + ":" + getPort();
    }
}
