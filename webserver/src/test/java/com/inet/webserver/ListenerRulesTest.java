/*
 * Checks the rules of the listener settings and connectors against a real configuration and real
 * sockets: ports and their defaults, bind address lists, duplicate connectors, port search, HTTP/2
 * frame limits and the URL a connector reports. Before any test runs, one self-signed certificate
 * and key are generated into a shared temp directory, and every secure connector here uses them.
 * Each test first calls config(), which points the base locator at that test's own directory and
 * initialises the configuration manager again. Tests that start a Listener stop it in finally, and
 * connectorUrl puts the trust store system property back when it ends.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.io.RateControl;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;

/**
 * Rules of ListenerSettings, Listener and ListenerConnector.
 */
class ListenerRulesTest
{
    @TempDir
    static Path dir;

    /**
     * File URLs of the generated certificate and key, set once by certificate() before the first
     * test.
     */
    static URL cert, key;

    @BeforeAll
    static void certificate() throws Exception
    {
        // The key stream comes first and the certificate stream second; both are written for the
        // host name localhost.
        new SSLSelfSignedCertificateGenerator().createCertificateAndPrivateKey( new FileOutputStream( dir.resolve( "k" ).toFile() ),
                                                                                new FileOutputStream( dir.resolve( "c" ).toFile() ),
                                                                                "localhost", null, null, null );
        // Tests that need a plain file system path for the configuration use getPath() of these
        // URLs.
        cert = dir.resolve( "c" ).toUri().toURL();
        key = dir.resolve( "k" ).toUri().toURL();
    }

    /** A fresh current configuration on a new base directory with the given key/value pairs. */
    static Configuration config( Path base, String... kv )
    {
        // The base directory is set before init so the manager is initialised on this test's
        // directory and not on the one a previous test left behind.
        BaseLocator.setBaseDirectory( base.toFile() );
        ConfigurationManager.init();
        Configuration c = ConfigurationManager.getInstance().getCurrent();
        // The arguments are read in pairs, key at even indexes and value at odd ones, so
        // config(base, "serverURL", url) puts a single entry; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for( int i = 0; i < kv.length; i += 2 )
        {
            c.put( kv[i], kv[i + 1] );
        }
        return c;
    }

    static String describe( ListenerSettings ls )
    {
        // Gives one token per connector, in connector order, shaped
        // type:port:bindAddress:autodetect. A missing bind address prints null, as in
        // plain:8080:null:false, and an IPv6 address adds colons, as in plain:8443:::1:false.
        return ls.getConnectors().stream().map( c -> c.getType() + ":" + c.getPort() + ":" + c.getBindAddress() + ":" + c.isAutodetectPort() )
                 .collect( Collectors.joining( " " ) );
    }

    @Test
    void portSettings( @TempDir Path base ) throws Exception
    {
        Configuration c = config( base );
        // An empty configuration yields 9000 for the plain port and 9443 for the secure port.
        assertEquals( 9000, ListenerSettings.getPlainPort( c ) );
        assertEquals( 9443, ListenerSettings.getSslPort( c ) );
        // With only the plain port set to 80, the secure port comes out as 443; an explicit
        // listener.ssl.port then takes precedence.
        c.put( "listener.port", "80" );
        assertEquals( 80, ListenerSettings.getPlainPort( c ) );
        assertEquals( 443, ListenerSettings.getSslPort( c ) );
        c.put( "listener.ssl.port", "8443" );
        assertEquals( 8443, ListenerSettings.getSslPort( c ) );
        // A value that is not a number, zero, negative, above 65535 or led by a space falls back
        // to the defaults; the failing value is passed as the assertion message.
        for( String bad : new String[] { "x", "0", "-1", "65536", " 80" } )
        {
            c.put( "listener.port", bad );
            c.put( "listener.ssl.port", bad );
            assertEquals( 9000, ListenerSettings.getPlainPort( c ), bad );
            assertEquals( 9443, ListenerSettings.getSslPort( c ), bad );
        }

        // whether a port is searched follows the own port setting: empty or invalid turns the search on
        c.put( "listener.connectionType", "plain_and_secure" );
        // A fixed certificate from the generated files, so the secure connector can be built.
        c.put( "listener.ssl.certificate.type", "fix" );
        c.put( "listener.ssl.certificate", cert.getPath() );
        c.put( "listener.ssl.privatekey", key.getPath() );
        c.put( "listener.port", "8080" );
        c.put( "listener.ssl.port", "" );
        // The plain port 8080 is fixed. The empty secure port comes out as 8443 with autodetection
        // on.
        assertEquals( "plain:8080:null:false secure:8443:null:true", describe( new ListenerSettings( c ) ) );
        c.put( "listener.port", "x" );
        c.put( "listener.ssl.port", "8443" );
        // The invalid plain port falls back to 9000 with autodetection on, while the explicit
        // secure port 8443 stays fixed.
        assertEquals( "plain:9000:null:true secure:8443:null:false", describe( new ListenerSettings( c ) ) );

        // the same port for plain and secure: the secure connector is refused, the plain one stays
        c.put( "listener.port", "8443" );
        // Plain and secure now both ask for 8443, so the result keeps only the plain connector.
        assertEquals( "plain:8443:null:false", describe( new ListenerSettings( c ) ) );

        // configured bind address lists; an empty one means all interfaces
        c.put( "listener.connectionType", "plain" );
        c.put( "listener.bindAddress", "127.0.0.1,::1" );
        // A comma-separated list yields one connector per address, in list order.
        assertEquals( "plain:8443:127.0.0.1:false plain:8443:::1:false", describe( new ListenerSettings( c ) ) );
        c.put( "listener.bindAddress", "" );
        assertEquals( "plain:8443:null:false", describe( new ListenerSettings( c ) ) );
        // a start property bind address replaces the configured one; autodetection from the start property
        c.put( "listener.bindAddress", "127.0.0.1" );
        assertEquals( "plain:8443:127.0.0.2:true", describe( new ListenerSettings( true, true, "127.0.0.2" ) ) );

        // duplicates: same port and bind address, plain and secure alike; autodetected ports never clash
        ListenerSettings ls = new ListenerSettings();
        ls.addPlainConnector( 0, "127.0.0.1;127.0.0.2" ); // 0 is the configured plain port
        // Accepted, because a connector without a bind address does not clash with the same port
        // on specific addresses.
        ls.addPlainConnector( 8443 );
        // Accepted next to the fixed 8443 connector, because an autodetected port is searched when
        // the listener starts.
        ls.addPlainConnector( 8443, true );
        assertThrows( IOException.class, () -> ls.addPlainConnector( 8443, "127.0.0.2" ) );
        // A secure connector on all interfaces clashes with the plain one on all interfaces at
        // 8443.
        assertThrows( IOException.class, () -> ls.addSSLConnector( 8443, false, null, cert, key ) );
        // A distinct bind address makes the secure connector on 8443 valid.
        ls.addSSLConnector( 8443, false, "::1", cert, key );
        // The connectors are listed in the order they were added.
        assertEquals( "plain:8443:127.0.0.1:false plain:8443:127.0.0.2:false plain:8443:null:false plain:8443:null:true secure:8443:::1:false",
                      describe( ls ) );
    }

    @Test
    void portAutodetection( @TempDir Path base ) throws Exception
    {
        // The returned configuration is not needed here; the call only resets the base directory
        // and the configuration manager.
        config( base );
        new ServerPluginManager( new Properties() );
        int fixed = TestServer.freePort();
        // The OS-chosen port stays bound for the whole block, so the port search has to skip it.
        try( ServerSocket taken = new ServerSocket( 0 ) )
        {
            ListenerSettings ls = new ListenerSettings();
            ls.addPlainConnector( fixed );
            ls.addPlainConnector( fixed, true );
            ls.addPlainConnector( taken.getLocalPort(), true );
            // Building the Listener binds all connectors, which is why it is stopped in finally.
            Listener listener = new Listener( ls );
            try
            {
                // fixed-port connectors come first; autodetected ones skip the fixed port and the taken one
                List<Integer> ports = List.of( listener.getPortList().split( "," ) ).stream().map( Integer::valueOf ).toList();
                assertEquals( fixed, ports.get( 0 ) );
                // For example, with fixed = 50000 the search starts at 50000, finds it taken by
                // the first connector and settles above it.
                assertTrue( ports.get( 1 ) > fixed, ports.toString() );
                assertTrue( ports.get( 2 ) > taken.getLocalPort(), ports.toString() );
                // The two searches must end on different ports even if their ranges overlap.
                assertNotEquals( ports.get( 1 ), ports.get( 2 ) );
                // The X-Server-UID header shows the server itself answered on the searched port.
                assertTrue( TestServer.get( "http://127.0.0.1:" + ports.get( 2 ) + "/x" ).headers().firstValue( "X-Server-UID" ).isPresent() );
            }
            finally
            {
                listener.stop();
            }
        }
        // the recovery instance searches from one above the configured port
        int free = TestServer.freePort();
        // Recovery mode is static state, so it is switched off again in finally and does not leak
        // into later tests.
        ConfigurationManager.setRecoveryMode( true );
        try
        {
            ListenerSettings ls = new ListenerSettings();
            ls.addPlainConnector( free, true );
            Listener listener = new Listener( ls );
            // Stopped before the assertion so the port is released even if the check fails; the
            // port list stays readable after stop.
            listener.stop();
            // With one connector the list holds a single number, and it must lie above the
            // configured port.
            assertTrue( Integer.parseInt( listener.getPortList() ) > free );
        }
        finally
        {
            ConfigurationManager.setRecoveryMode( false );
        }
    }

    /** The HTTP/2 connection factory of a secure connector limits the rate of control frames as Jetty does. */
    @Test
    void http2FrameRateControl( @TempDir Path base ) throws Exception
    {
        config( base );
        new ServerPluginManager( new Properties() );
        ListenerSettings ls = new ListenerSettings();
        ls.addSSLConnector( TestServer.freePort(), false, "127.0.0.1", cert, key );
        Listener listener = new Listener( ls );
        try
        {
            // The only connector is the secure one; newRateControl is called without an endpoint.
            RateControl rateControl = listener.getServer().getConnectors()[0].getConnectionFactory( HTTP2ServerConnectionFactory.class )
                                              .getRateControlFactory().newRateControl( null );
            // 128 PING events in a row are accepted and the 129th is refused; allMatch stops at
            // the first refusal.
            assertTrue( IntStream.range( 0, 128 ).allMatch( i -> rateControl.onEvent( "PING" ) ) );
            assertFalse( rateControl.onEvent( "PING" ) );
        }
        finally
        {
            listener.stop();
        }
    }

    /** A secure connector on 8443 with a new self-signed certificate for the host, as WebServer sets it up. */
    static ListenerConnector secure( Path base, KeyStore trust, String host ) throws Exception
    {
        // Temp files with generated names, so repeated calls in one test do not overwrite each
        // other's key or certificate.
        Path k = Files.createTempFile( base, "k", "" ), c = Files.createTempFile( base, "c", "" );
        new SSLSelfSignedCertificateGenerator().createCertificateAndPrivateKey( Files.newOutputStream( k ), Files.newOutputStream( c ), host, null, null, null );
        // Port 8443 is never bound here; the connector is only used to read the files and build
        // its URL.
        ListenerConnector con = new ListenerConnector( 8443, false, null, c.toUri().toURL(), k.toUri().toURL() );
        // The chain comes from the connector's own reader, so the key store matches what the
        // connector reports.
        Certificate[] chain = con.getSslCertificateReader().getCertificates().toArray( new Certificate[0] );
        // An in-memory PKCS12 store holding only this key and chain under the host alias.
        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        ks.load( null, null );
        ks.setKeyEntry( host, con.getSslCertificateReader().getPrivateKey(), "pw".toCharArray(), chain );
        // Appending the current size makes each call add a new alias instead of replacing the last
        // certificate; the first call for myhost.example uses myhost.example0, the next
        // myhost.example1.
        trust.setCertificateEntry( host + trust.size(), chain[0] );
        // Written again on every call, so the file holds every certificate added so far.
        try( OutputStream out = Files.newOutputStream( base.resolve( "trust.jks" ) ) )
        {
            trust.store( out, "changeit".toCharArray() );
        }
        SslContextFactory.Server f = new SslContextFactory.Server();
        f.setKeyStore( ks );
        f.setKeyStorePassword( "pw" );
        // Started before it is attached, so the connector receives a factory that is ready to use.
        f.start();
        con.setSslContextFactory( f );
        return con;
    }

    @Test
    void connectorUrl( @TempDir Path base ) throws Exception
    {
        // The host of this server URL decides later which certificate names count as matching.
        Configuration c = config( base, "serverURL", "https://myhost.example:9999/x" );
        // Port 80 with plain HTTP is left out of the URL, and a missing bind address becomes
        // localhost.
        assertEquals( "http://localhost", new ListenerConnector( 80, false, null ).getUrl( false ) );
        // The bind address becomes the host, and a non-default port is appended.
        assertEquals( "http://127.0.0.2:8080", new ListenerConnector( 8080, false, "127.0.0.2" ).getUrl( true ) );
        // Port 443 is left out for HTTPS.
        assertEquals( "https://localhost", new ListenerConnector( 443, false, null, cert, key ).getUrl( true ) );

        // An empty JKS store that secure() fills and writes to trust.jks.
        KeyStore trust = KeyStore.getInstance( "JKS" );
        trust.load( null, null );
        // Saved so finally can put back or clear the property exactly as it was.
        String old = System.getProperty( "javax.net.ssl.trustStore" );
        try
        {
            // not trusted (default trust store): no certificate URL, but the default one when required
            ListenerConnector con = secure( base, trust, "myhost.example" );
            // getUrl(false) is asked before and after getUrl(true), which shows the fallback URL
            // does not stick to later calls.
            assertNull( con.getUrl( false ) );
            assertEquals( "https://localhost:8443", con.getUrl( true ) );
            assertNull( con.getUrl( false ) );

            // From here on, the platform trust store is the file that holds every certificate
            // created so far.
            System.setProperty( "javax.net.ssl.trustStore", base.resolve( "trust.jks" ).toString() );
            assertEquals( "https://myhost.example:8443", secure( base, trust, "myhost.example" ).getUrl( false ) ); // host of the server URL
            c.put( "serverURL", "https://other.example/" );
            // The server URL now names another host, so only a certificate for a local interface
            // name such as localhost still matches.
            assertEquals( "https://localhost:8443", secure( base, trust, "localhost" ).getUrl( false ) ); // name of a local interface
            // The certificate names myhost.example, which is now neither the server URL host nor a
            // local name.
            assertNull( secure( base, trust, "myhost.example" ).getUrl( false ) ); // neither
        }
        finally
        {
            // Without an earlier value, the property is cleared instead of set to null, because
            // setProperty rejects null.
            if( old == null )
            {
                System.clearProperty( "javax.net.ssl.trustStore" );
            }
            else
            {
                System.setProperty( "javax.net.ssl.trustStore", old );
            }
        }
    }
}
