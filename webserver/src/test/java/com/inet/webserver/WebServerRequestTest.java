/*
 * Starts the web server plugin on a free port through TestServer, registers a filter that sets the
 * request attribute "filter" to "F", and registers a servlet at /t that answers that attribute
 * followed by n "x" characters in the requested content type. The tests then send real HTTP
 * requests and check status codes, headers and bodies. Each test calls start once, and stop shuts
 * the launcher down after it, so no server outlives its test. corsOriginRules is the exception: it
 * calls CorsFilter.checkOrigin directly on a configuration file and starts no server. The ACME
 * tests store challenges with AcmeChallengeServlet and fetch them under
 * /.well-known/acme-challenge/.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigurationManager;
import com.inet.host.Launcher;
import com.inet.http.PluginServlet;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.webserver.acme.AcmeChallengeServlet;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Requests through the running plugin: filter chain and servlets, gzip, session cookie, client IP restriction,
 * CORS and the ACME http-01 responder.
 */
public class WebServerRequestTest
{
    /**
     * JUnit creates a new directory for each test; it becomes the base directory of the started
     * server, and of the configuration in corsOriginRules.
     */
    @TempDir
    Path base;

    /**
     * Set by start; serveRequests needs it because the session cookie name contains the port.
     */
    private int port;

    @AfterEach
    void stop()
    {
        // Runs after every test, including corsOriginRules, which never started a server.
        Launcher.stop();
    }

    /** Starts with the configuration and registers a filter and a servlet at /t that writes n bytes of a type. */
    private String start( Map<String, String> configuration, String clientIP )
    {
        // Each start takes its own free port, which the serverPort start property then hands to
        // the server.
        port = TestServer.freePort();
        Properties props = new Properties();
        props.setProperty( "serverPort", String.valueOf( port ) );
        if( clientIP != null )
        {
            props.setProperty( "clientIP", clientIP );
        }
        ServerPluginManager spm = TestServer.start( base, configuration, props );
        // The filter runs before the servlet and leaves "F" in the request, so a body that begins
        // with "F" proves the filter chain ran.
        spm.register( Filter.class, ( req, res, chain ) -> {
            req.setAttribute( "filter", "F" );
            chain.doFilter( req, res );
        } );
        spm.register( PluginServlet.class, new PluginServlet()
        {
            @Override
            public String getPathSpec()
            {
                return "/t";
            }

            @Override
            public void init( ServletConfig config )
            {
            }

            @Override
            public void destroy()
            {
            }

            @Override
            public void service( HttpServletRequest req, HttpServletResponse resp ) throws java.io.IOException
            {
                // Creates a session on every call, so each response from /t carries the Set-Cookie
                // header that serveRequests checks.
                req.getSession( true );
                // Taking the content type from the query lets a test choose a type, such as
                // application/java-archive, that must not be gzipped.
                resp.setContentType( req.getParameter( "type" ) );
                // The body is 1 + n characters, for example 301 for n=300. Every request to /t
                // passes n, because a missing parameter would make Integer.parseInt throw.
                resp.getWriter().write( req.getAttribute( "filter" ) + "x".repeat( Integer.parseInt( req.getParameter( "n" ) ) ) );
            }
        } );
        return "http://localhost:" + port;
    }

    @Test
    void serveRequests() throws Exception
    {
        // With cookie.sameSite set to Strict, the session cookie must carry the SameSite=Strict
        // attribute.
        String url = start( Map.of( "cookie.sameSite", "Strict" ), null );
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Copies every byte written to System.out into log while still passing it to the real
        // stdout. The request log goes through System.out, which is what logged searches.
        // Autoflush is on so that lines reach the copy at once.
        System.setOut( new PrintStream( new OutputStream()
        {
            @Override
            public void write( int b )
            {
                stdout.write( b );
                log.write( b );
            }

            @Override
            public void write( byte[] b, int off, int len )
            {
                stdout.write( b, off, len );
                log.write( b, off, len );
            }
        }, true ) );
        try
        {
            // A 301-character text/plain body is large enough to be gzipped.
            HttpResponse<String> big = TestServer.get( url + "/t?n=300&type=text/plain", "Accept-Encoding", "gzip" );
            assertEquals( 200, big.statusCode() );
            assertEquals( "gzip", big.headers().firstValue( "Content-Encoding" ).orElse( null ) );
            String cookie = big.headers().firstValue( "Set-Cookie" ).orElse( "" );
            // The cookie name is "SESSIONID" followed by the port; on port 51234, for example, the
            // header begins "SESSIONID51234=".
            assertTrue( cookie.startsWith( "SESSIONID" + port + "=" ), cookie );
            assertTrue( cookie.contains( "SameSite=Strict" ), cookie );

            HttpResponse<String> small = TestServer.get( url + "/t?n=10&type=text/plain", "Accept-Encoding", "gzip" );
            // java.net.http.HttpClient does not decode gzip. The body is compared only on this
            // 11-character response, which is expected to come back uncompressed.
            assertEquals( "F" + "x".repeat( 10 ), small.body() );
            assertFalse( small.headers().firstValue( "Content-Encoding" ).isPresent() );
            // Same 301-character size as the first request, but a java-archive content type, so
            // the only difference is the type; it must not be gzipped.
            HttpResponse<String> jar = TestServer.get( url + "/t?n=300&type=application/java-archive", "Accept-Encoding", "gzip" );
            assertEquals( 200, jar.statusCode() );
            assertFalse( jar.headers().firstValue( "Content-Encoding" ).isPresent() );
            assertEquals( 404, TestServer.get( url + "/none" ).statusCode() );

            // The request log line can be written after the response arrives, so the test polls
            // for up to 5000 ms instead of checking once.
            long end = System.currentTimeMillis() + 5000;
            while( !logged( log, "/t?n=10&type=text/plain" ) && System.currentTimeMillis() < end )
            {
                Thread.onSpinWait();
            }
            // On failure, the message shows the whole captured log.
            assertTrue( logged( log, "/t?n=10&type=text/plain" ), log.toString( StandardCharsets.UTF_8 ) );
        }
        finally
        {
            // Restores stdout even when an assertion fails; otherwise later tests would keep
            // writing into this test's copy.
            System.setOut( stdout );
        }
    }

    /** Whether a request-log line of a GET of the path with answer 200 was written. */
    private static boolean logged( ByteArrayOutputStream log, String path )
    {
        // Matches the request part of a log line, for example "GET /t?n=10&type=text/plain
        // HTTP/1.1" 200 followed by a space. The trailing space keeps a longer status from
        // matching.
        return log.toString( StandardCharsets.UTF_8 ).lines()
            .anyMatch( l -> l.contains( "\"GET " + path + " HTTP/1.1\" 200 " ) );
    }

    @Test
    void clientIpRestriction() throws Exception
    {
        String url = start( Map.of(), "10.9.9.9" );
        assertEquals( 403, TestServer.get( url + "/t?n=1" ).statusCode() );
    }

    @Test
    void corsOriginCheck() throws Exception
    {
        // Two kinds of allowed origin: an exact origin, and a wildcard that covers the subdomains
        // of example.org.
        String url = start( Map.of( "listener.allow.origin", "https://app.example.com, *.example.org" ), null );
        for( String origin : new String[] { "https://app.example.com", "https://a.b.example.org" } )
        {
            // For each allowed origin, the response echoes that origin, not "*", together with
            // Access-Control-Allow-Credentials true.
            HttpResponse<String> r = TestServer.get( url + "/t?n=1", "Origin", origin );
            assertEquals( 200, r.statusCode() );
            assertEquals( origin, r.headers().firstValue( "Access-Control-Allow-Origin" ).orElse( null ) );
            assertEquals( "true", r.headers().firstValue( "Access-Control-Allow-Credentials" ).orElse( null ) );
        }
        // An origin that is not listed is refused with 403, not just served without CORS headers.
        assertEquals( 403, TestServer.get( url + "/t?n=1", "Origin", "https://evil.test" ).statusCode() );
        // The preflight goes to /none, which has no servlet and answers 404 to GET. A 200 here
        // shows the OPTIONS request is answered before servlet dispatch, echoing the requested
        // method and header.
        HttpResponse<String> preflight = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url + "/none" ) )
            .method( "OPTIONS", HttpRequest.BodyPublishers.noBody() ).header( "Origin", "https://app.example.com" )
            .header( "Access-Control-Request-Method", "PUT" ).header( "Access-Control-Request-Headers", "X-A" ).build(),
            HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, preflight.statusCode() );
        assertEquals( "PUT", preflight.headers().firstValue( "Access-Control-Allow-Methods" ).orElse( null ) );
        assertEquals( "X-A", preflight.headers().firstValue( "Access-Control-Allow-Headers" ).orElse( null ) );
    }

    @Test
    void corsOriginRules() throws Exception
    {
        // Writes the configuration straight to a file so checkOrigin can be called without a
        // server. Each entry has a different form: upper case, an explicit default port and a
        // path, a plain http port, and a wildcard.
        java.nio.file.Files.writeString( base.resolve( "configuration.properties" ),
            "listener.allow.origin=HTTPS://App.Example.com:443/path/ , http://plain.example.com:80, *.example.org\n" );
        BaseLocator.setBaseDirectory( base.toFile() );
        ConfigurationManager.init();
        CorsFilter cors = new CorsFilter();
        cors.setServerUrls( "http://localhost:8080,https://host.example.com:8443" );
        for( String origin : new String[] { "https://app.example.com", "http://plain.example.com", "https://x.example.org",
            "http://a.b.example.org", "http://127.0.0.1:8080", "http://[::1]:8080", "https://localhost:8443", "https://host.example.com:8443" } )
        {
            assertTrue( cors.checkOrigin( origin ), origin );
        }
        // Refused: a listed host with another port or scheme, example.org itself under the
        // wildcard, a name that only ends in "example.org" without the dot, example.org followed
        // by another suffix, port 8081, and host.example.com without its 8443 port.
        for( String origin : new String[] { "https://app.example.com:8443", "http://app.example.com", "https://example.org",
            "https://evilexample.org", "https://x.example.org.evil.test", "http://127.0.0.1:8081", "https://host.example.com" } )
        {
            assertFalse( cors.checkOrigin( origin ), origin );
        }
        // The rule changes in the live configuration after the filter was built, and the filter
        // follows it, so the setting is read on each check. Both "*" and an empty value accept any
        // origin.
        ConfigurationManager.getInstance().getCurrent().put( "listener.allow.origin", "*" );
        assertTrue( cors.checkOrigin( "https://evil.test" ) );
        ConfigurationManager.getInstance().getCurrent().put( "listener.allow.origin", "" );
        assertTrue( cors.checkOrigin( "https://evil.test" ) );
    }

    @Test
    void acmeChallenge() throws Exception
    {
        // start returns the server root; the challenge path is appended to it.
        String url = start( Map.of(), null ) + "/.well-known/acme-challenge/";
        // The stored bytes are the response body for that token; a token that was never stored
        // gives 404.
        AcmeChallengeServlet.storeChallenge( "tok-1", "tok-1.thumb".getBytes( StandardCharsets.UTF_8 ) );
        HttpResponse<String> r = TestServer.get( url + "tok-1" );
        assertEquals( 200, r.statusCode() );
        assertEquals( "tok-1.thumb", r.body() );
        assertEquals( 404, TestServer.get( url + "tok-2" ).statusCode() );
    }

    @Test
    void acmeChallengePathTraversal() throws Exception
    {
        String url = start( Map.of(), null ) + "/.well-known/acme-challenge/";
        // The server's UID is read first so the loop can check that no response leaks the file
        // that holds it.
        String uid = Persistence.getInstance().getUID();
        // Stores a challenge whose token contains ':' so that a refusal for "a:b" proves the name
        // is rejected even though the challenge exists.
        AcmeChallengeServlet.storeChallenge( "a:b", "secret".getBytes( StandardCharsets.UTF_8 ) );
        // ".." is refused by Jetty or the persistence too; ':' (drive letter, stream name) only by the servlet
        for( String path : new String[] { "..%2F..%2Fserver.uid", "..%5C..%5Cserver.uid", "a:b" } )
        {
            // Either 400 or 404 counts, because which layer refuses the path differs from case to
            // case. The body must contain neither the UID nor the stored secret.
            HttpResponse<String> r = TestServer.get( url + path );
            assertTrue( r.statusCode() == 400 || r.statusCode() == 404, path + " " + r.statusCode() );
            assertFalse( r.body().contains( uid ) || r.body().contains( "secret" ), path );
        }
    }
}
