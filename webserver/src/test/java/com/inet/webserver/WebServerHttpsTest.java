/*
 * Starts the plugin over HTTPS through TestServer and checks it as a client would: status,
 * negotiated HTTP version, the certificate served, start properties, the WebServerInfo service and
 * the redirect from HTTP to HTTPS. One self-signed certificate and key, made once in createPair,
 * is shared by all tests and either stored through CertificateStore or written as files by
 * fixFiles. Each test gets a fresh base directory, and stop ends the plugin after every test.
 * sslRedirectTargetRules starts no server and instead drives SslRedirectFilter directly with proxy
 * request and response objects.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigurationManager;
import com.inet.host.Launcher;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.api.WebServerInfo;
import com.inet.webserver.internal.WebServerInfoImpl;
import com.inet.webserver.structure.CertificateStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTPS starts of the plugin: uploaded and file certificates, HTTP/2, URL from the certificate, web server info
 * and the HTTP to HTTPS redirect.
 */
public class WebServerHttpsTest
{
    /**
     * Host name in the test certificate; HTTPS requests still go to localhost, which works because
     * client ignores host names.
     */
    private static final String HOST = "web.example.test";

    /**
     * Index 0 holds the DER certificate and index 1 the key, written once for all tests.
     */
    private static byte[][] pair;

    /**
     * A new empty directory for each test, used as the plugin's base directory.
     */
    @TempDir
    Path base;

    /** Creates DER certificate and PKCS#8 key of a self-signed certificate. */
    @BeforeAll
    static void createPair() throws Exception
    {
        ByteArrayOutputStream key = new ByteArrayOutputStream(), cert = new ByteArrayOutputStream();
        // The key stream is passed before the certificate stream, while pair stores the
        // certificate first so pair[0] can go straight to certificate.
        new SSLSelfSignedCertificateGenerator().createCertificateAndPrivateKey( key, cert, HOST, "i-net", null, "de" );
        pair = new byte[][] { cert.toByteArray(), key.toByteArray() };
    }

    private static X509Certificate certificate( byte[] der ) throws Exception
    {
        // Turns DER back into an X509Certificate so it can be compared with the certificate a
        // connection presents.
        return (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( der ) );
    }

    @AfterEach
    void stop()
    {
        // Stops the plugin so its ports and state are released before the next test starts another
        // one.
        Launcher.stop();
    }

    /** A client that accepts any server certificate for any host name. */
    private static HttpClient client() throws Exception
    {
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        // An X509ExtendedTrustManager is used because the JDK adds host name checks around a plain
        // X509TrustManager, and the certificate is issued for HOST while the requests go to
        // localhost.
        ssl.init( null, new X509ExtendedTrustManager[] { new X509ExtendedTrustManager()
        {
            // @formatter:off
            @Override public void checkClientTrusted( X509Certificate[] c, String a ) { }
            @Override public void checkServerTrusted( X509Certificate[] c, String a ) { }
            @Override public void checkClientTrusted( X509Certificate[] c, String a, Socket s ) { }
            @Override public void checkServerTrusted( X509Certificate[] c, String a, Socket s ) { }
            @Override public void checkClientTrusted( X509Certificate[] c, String a, SSLEngine e ) { }
            @Override public void checkServerTrusted( X509Certificate[] c, String a, SSLEngine e ) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            // @formatter:on
        } }, null );
        // HTTP/2 is only preferred: the client falls back to HTTP/1.1 when the server does not
        // offer it, which httpToHttpsRedirect relies on.
        return HttpClient.newBuilder().sslContext( ssl ).version( HttpClient.Version.HTTP_2 ).build();
    }

    /** Writes the certificate pair as files and returns the configuration of the "fix" certificate type. */
    private Map<String, String> fixFiles( byte[][] certAndKey ) throws Exception
    {
        // Both files lie in the base directory and are set in the configuration by their full
        // paths.
        Path cert = Files.write( base.resolve( "server.crt" ), certAndKey[0] );
        Path key = Files.write( base.resolve( "server.key" ), certAndKey[1] );
        Map<String, String> config = new HashMap<>();
        config.put( "listener.ssl.certificate.type", "fix" );
        config.put( "listener.ssl.certificate", cert.toString() );
        config.put( "listener.ssl.privatekey", key.toString() );
        return config;
    }

    @Test
    void httpsWithUploadedCertificate() throws Exception
    {
        // Base directory and persistence are set before the store is written, so the uploaded
        // content is found by the later start with type "fix.upload" on the same base.
        BaseLocator.setBaseDirectory( base.toFile() );
        Persistence.init();
        CertificateStore.forCertificate().setContent( pair[0] );
        CertificateStore.forPrivateKey().setContent( pair[1] );
        int sslPort = TestServer.freePort();
        // the certificate must be trusted for its host name to become the URL
        Path trustStore = base.resolve( "trust.p12" );
        // A PKCS12 trust store that holds only the test certificate, with password "changeit".
        KeyStore ks = KeyStore.getInstance( "PKCS12" );
        ks.load( null, null );
        ks.setCertificateEntry( "test", certificate( pair[0] ) );
        try( OutputStream out = Files.newOutputStream( trustStore ) )
        {
            ks.store( out, "changeit".toCharArray() );
        }
        // A copy of the system properties, so the three trust store settings can be put back after
        // the start.
        Properties saved = (Properties)System.getProperties().clone();
        System.setProperty( "javax.net.ssl.trustStore", trustStore.toString() );
        System.setProperty( "javax.net.ssl.trustStorePassword", "changeit" );
        System.setProperty( "javax.net.ssl.trustStoreType", "PKCS12" );
        ServerPluginManager spm;
        try
        {
            spm = TestServer.start( base, Map.of( "listener.connectionType", "secure", "listener.ssl.port", String.valueOf( sslPort ),
                                                  "listener.ssl.certificate.type", "fix.upload", "serverURL", "https://" + HOST + "/" ),
                                    new Properties() );
        }
        finally
        {
            // Done in finally so other tests see the old settings even if the start throws. A
            // property that was absent is cleared, because System.setProperty does not accept a
            // null value.
            for( String p : new String[] { "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" } )
            {
                if( saved.getProperty( p ) == null )
                {
                    System.clearProperty( p );
                }
                else
                {
                    System.setProperty( p, saved.getProperty( p ) );
                }
            }
        }
        HttpResponse<String> r = client().send( HttpRequest.newBuilder( URI.create( "https://localhost:" + sslPort + "/none" ) ).build(),
                                                HttpResponse.BodyHandlers.ofString() );
        // Nothing is served at /none, so 404 shows that a request got through the TLS connection.
        assertEquals( 404, r.statusCode() );
        assertEquals( HttpClient.Version.HTTP_2, r.version() );
        // The server presents exactly the uploaded certificate.
        assertEquals( certificate( pair[0] ), r.sslSession().get().getPeerCertificates()[0] );
        Properties props = spm.getStartProperties();
        assertEquals( "https://" + HOST + ":" + sslPort, props.getProperty( "UrlString" ) );
        long end = System.currentTimeMillis() + 10000;
        // SSL.Settings can appear after start returns, so this waits up to 10 seconds. The default
        // "" lets the assert fail with a message instead of a NullPointerException.
        while( props.getProperty( "SSL.Settings" ) == null && System.currentTimeMillis() < end )
        {
            Thread.onSpinWait();
        }
        assertTrue( props.getProperty( "SSL.Settings", "" ).contains( "TLSv1.3" ), props.getProperty( "SSL.Settings" ) );
    }

    @Test
    void webServerInfo() throws Exception
    {
        // WebServerInfoImpl.INSTANCE is static, so its list is cleared first to keep certificates
        // from other tests out of the comparison.
        WebServerInfoImpl.INSTANCE.setCertificates( List.of() ); // it is kept from earlier starts
        Map<String, String> config = fixFiles( pair );
        config.put( "listener.connectionType", "secure" );
        config.put( "listener.ssl.port", String.valueOf( TestServer.freePort() ) );
        ServerPluginManager spm = TestServer.start( base, config, new Properties() );
        // The certificates are copied into a List so they can be compared with List.of by value.
        assertEquals( List.of( certificate( pair[0] ) ), List.copyOf( spm.getOptionalInstance( WebServerInfo.class ).getCertificates() ) );
    }

    @Test
    void httpToHttpsRedirect() throws Exception
    {
        // Both ports were only free when checked and are not held until the start.
        int port = TestServer.freePort(), sslPort = TestServer.freePort();
        Map<String, String> config = fixFiles( pair );
        config.put( "listener.connectionType", "plain_and_secure" );
        config.put( "listener.port", String.valueOf( port ) );
        config.put( "listener.ssl.port", String.valueOf( sslPort ) );
        config.put( "listener.ssl.redirect", "true" );
        // With HTTP/2 off, the secure reply below is HTTP/1.1 even though client prefers HTTP/2.
        config.put( "listener.http2.enabled", "false" );
        TestServer.start( base, config, new Properties() );
        HttpResponse<String> r = TestServer.get( "http://localhost:" + port + "/p/q?x=1" );
        assertEquals( 302, r.statusCode() );
        String location = r.headers().firstValue( "Location" ).orElse( "" );
        // Path and query are kept; only the scheme and port change, from the plain port to the SSL
        // port.
        assertEquals( "https://localhost:" + sslPort + "/p/q?x=1", location );
        HttpResponse<String> secure = client().send( HttpRequest.newBuilder( URI.create( location ) ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( 404, secure.statusCode() );
        assertEquals( HttpClient.Version.HTTP_1_1, secure.version() );
    }

    @Test
    void sslRedirectTargetRules() throws Exception
    {
        // No server is started here, so the file is written directly and read by
        // ConfigurationManager.init.
        Files.writeString( base.resolve( "configuration.properties" ),
                           "listener.connectionType=plain_and_secure\nlistener.ssl.redirect=true\nlistener.ssl.port=443\n" );
        BaseLocator.setBaseDirectory( base.toFile() );
        ConfigurationManager.init();
        SslRedirectFilter filter = new SslRedirectFilter();
        filter.init( null );
        // A comma-separated list of the connector URLs; its https entry tells the filter that a
        // secure connector exists.
        SslRedirectFilter.detectHttps( "http://localhost:8080,https://localhost" );
        // default port 443 left out, query kept
        assertEquals( "https://www.example.com/a/b?x=1&y=2", redirect( filter, "x=1&y=2" ) );
        // the request as the client sent it before a proxy
        assertNull( redirect( filter, null, "X-Forwarded-Proto", "https" ) );
        // The forwarded host replaces the request host and its port 8000 is dropped, because the
        // target uses SSL port 443, which is left out.
        assertEquals( "https://proxy.example.com/a/b", redirect( filter, null, "X-Forwarded-Host", "proxy.example.com:8000" ) );
        // no secure connector, or the redirect switched off
        SslRedirectFilter.detectHttps( "http://localhost:8080" );
        assertNull( redirect( filter, null ) );
        SslRedirectFilter.detectHttps( "http://localhost:8080,https://localhost" );
        // The change to the current configuration takes effect without a new filter, so the filter
        // reads the redirect setting per request.
        ConfigurationManager.getInstance().getCurrent().put( "listener.ssl.redirect", "false" );
        assertNull( redirect( filter, null ) );
    }

    /** @return the redirect target for a plain request to http://www.example.com:8080/a/b, or null if passed on */
    private static String redirect( SslRedirectFilter filter, String query, String... headers ) throws Exception
    {
        Map<String, String> h = new HashMap<>();
        for( int i = 0; i < headers.length; i += 2 )
        {
            h.put( headers[i], headers[i + 1] );
        }
        // Methods not listed return null: any header not set gives null, while a method with a
        // primitive return type would make the proxy throw a NullPointerException.
        HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance( HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            ( p, m, a ) -> switch( m.getName() ) {
                case "getHeader" -> h.get( a[0] );
                case "getScheme" -> "http";
                case "getServerName" -> "www.example.com";
                case "getServerPort" -> 8080;
                case "getRequestURI" -> "/a/b";
                case "getQueryString" -> query;
                default -> null;
            } );
        // One-element arrays let the lambdas record results, since the locals they capture must be
        // effectively final.
        String[] target = { null };
        HttpServletResponse resp = (HttpServletResponse)Proxy.newProxyInstance( HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
            ( p, m, a ) -> {
                if( m.getName().equals( "sendRedirect" ) )
                {
                    target[0] = (String)a[0];
                }
                return null;
            } );
        boolean[] passed = { false };
        filter.doFilter( req, resp, ( rq, rs ) -> passed[0] = true );
        // Each request is either redirected or passed on, never both or neither.
        assertEquals( target[0] == null, passed[0] );
        return target[0];
    }
}
