/*
 * Starts the whole server through TestServer and the Launcher on temp base directories. Checks it
 * through real HTTP requests, the files it writes (webconfig.txt, the GUI shortcut), the start
 * properties it fills in and what JmDNS has registered. The Launcher and the recovery-mode flag
 * are static, so @AfterEach stops the one and clears the other after every test. recoveryGuard
 * runs the normal server in a second JVM so the recovery start meets a server that really is
 * running.
 */
package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigurationManager;
import com.inet.host.Launcher;
import com.inet.http.MDNSServletService;
import com.inet.lib.util.NetworkFunctions;
import com.inet.mdns.MulticastDNS;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Jobs 1, 17 and 18: start, stop and restart; the recovery-mode guard; the mDNS announcement.
 */
class ServerLifecycleTest
{
    @AfterEach
    void stop()
    {
        // The running server is stopped first, then recovery mode is switched off for the next
        // test.
        Launcher.stop();
        ConfigurationManager.setRecoveryMode( false );
    }

    /** True if the server answers the path through the plugin's dispatcher. */
    static boolean served( String url ) throws Exception
    {
        // The header shows the request went through the server's dispatcher, whatever the status
        // of a path like /x.
        return TestServer.get( url ).headers().firstValue( "X-Server-UID" ).isPresent();
    }

    static void assertRefused( String url )
    {
        // A ConnectException means nothing listens at all, which is stronger than the path going
        // unserved.
        assertThrows( ConnectException.class, () -> TestServer.get( url ), url );
    }

    static String awaitContent( Path file, String part ) throws Exception
    {
        // Polls for up to 5 seconds and returns the last content either way, so the caller's
        // assertion shows what was found. The file must already exist, because readString throws
        // on a missing file.
        for( long end = System.currentTimeMillis() + 5000; ; Thread.onSpinWait() )
        {
            // ISO-8859-1 maps every byte to a character, so reading never fails on malformed
            // input.
            String s = Files.readString( file, StandardCharsets.ISO_8859_1 );
            if( s.contains( part ) || System.currentTimeMillis() > end )
            {
                return s;
            }
        }
    }

    @Test
    void startStopRestart( @TempDir Path base ) throws Exception
    {
        // A shortcut with an old URL is put in place first, so the start has to rewrite it.
        Files.writeString( base.resolve( "OpenServerGUI.url" ), "[InternetShortcut]\nURL=http://old/\n" );
        int port = TestServer.freePort();
        // The context /ctx comes from the configuration; the port is handed to TestServer.start.
        Properties props = TestServer.start( base, Map.of( "listener.context", "/ctx" ), port ).getStartProperties();
        String local = "http://localhost:" + port;
        assertTrue( served( local + "/ctx/x" ) );
        // Outside the context, the dispatcher does not answer.
        assertFalse( served( local + "/x" ) );
        // UrlString uses the canonical host name and includes the context, while UrlStrings uses
        // localhost without it.
        assertEquals( "http://" + NetworkFunctions.getCanonicalLocalHostName() + ":" + port + "/ctx", props.getProperty( "UrlString" ) );
        assertEquals( String.valueOf( port ), props.getProperty( "ServerPorts" ) );
        assertEquals( local, props.getProperty( "UrlStrings" ) );
        String webconfig = awaitContent( base.resolve( "webconfig.txt" ), "UUID " );
        // webconfig.txt holds consecutive lines PORT, URL with context, and UUID.
        assertTrue( webconfig.contains( "PORT " + port + "\nURL " + local + "/ctx\nUUID " ), webconfig );
        // The shortcut gets the local URL with the context and a trailing slash.
        assertEquals( "[InternetShortcut]\nURL=" + local + "/ctx/\n", awaitContent( base.resolve( "OpenServerGUI.url" ), local ) );

        Launcher.stop();
        assertRefused( local + "/ctx/x" );

        // configured listener: port and bind address list instead of start properties; restart reads the configuration again
        int port2 = TestServer.freePort();
        // Empty start properties, so the port and the semicolon-separated address list come from
        // the configuration alone.
        props = TestServer.start( base, Map.of( "listener.connectionType", "plain", "listener.port", String.valueOf( port2 ),
                                                "listener.bindAddress", "127.0.0.1;127.0.0.2" ), new Properties() ).getStartProperties();
        assertTrue( served( "http://127.0.0.2:" + port2 + "/x" ) );
        assertRefused( "http://127.0.0.3:" + port2 + "/x" );
        assertEquals( "http://127.0.0.1:" + port2 + ",http://127.0.0.2:" + port2, props.getProperty( "UrlStrings" ) );
        int port3 = TestServer.freePort();
        // The change goes into the current configuration, which the restart reads again.
        ConfigurationManager.getInstance().getCurrent().put( "listener.port", String.valueOf( port3 ) );
        Launcher.restart();
        assertRefused( "http://127.0.0.1:" + port2 + "/x" );
        assertTrue( served( "http://127.0.0.1:" + port3 + "/x" ) );
        // The Properties object from the earlier start now shows port3 once per bind address, so
        // the restart updates that same instance.
        assertEquals( port3 + "," + port3, props.getProperty( "ServerPorts" ) );
    }

    @Test
    void recoveryGuard( @TempDir Path base ) throws Exception
    {
        int port = TestServer.freePort();
        Map<String, String> config = Map.of( "listener.port", String.valueOf( port ) );
        // Written to disk, because the child JVM has a configuration manager of its own and must
        // read the same port.
        Files.writeString( base.resolve( "configuration.properties" ), "listener.port=" + port );
        // the normal server of this installation, started by the launcher in a JVM of its own as a user does
        Process normal = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp",
                                             System.getProperty( "java.class.path" ), Launcher.class.getName(), base.toString() )
                                                 .redirectErrorStream( true ).redirectOutput( base.resolve( "normal.log" ).toFile() ).start();
        Path webconfig = base.resolve( "webconfig.txt" );
        Properties recovery = new Properties();
        recovery.setProperty( "recoveryMode", "true" );
        int recoveryPort = TestServer.freePort();
        recovery.setProperty( "serverPort", String.valueOf( recoveryPort ) );
        try
        {
            // the normal server writes webconfig.txt once it listens
            for( long end = System.currentTimeMillis() + 60000; !Files.exists( webconfig ); Thread.sleep( 100 ) )
            {
                // Fails at once if the child process exits, or after 60 seconds without
                // webconfig.txt.
                assertTrue( normal.isAlive() && System.currentTimeMillis() < end, "the normal server did not start" );
            }
            // A normal server is already running, so the recovery start throws an Error whose
            // message names that server's URL.
            Error error = assertThrows( Error.class, () -> TestServer.start( base, config, recovery ) );
            assertTrue( error.getMessage().startsWith( "Server is running on http://localhost:" + port + "/" ), error.getMessage() );
        }
        finally
        {
            // waitFor after destroy lets the child release its port and files before the recovery
            // instance starts.
            normal.destroy();
            normal.waitFor();
        }
        // The content the normal server left behind, compared after the recovery start.
        String left = Files.readString( webconfig, StandardCharsets.ISO_8859_1 );
        TestServer.start( base, config, recovery );
        assertTrue( served( "http://localhost:" + recoveryPort + "/x" ) );
        assertEquals( left, Files.readString( webconfig, StandardCharsets.ISO_8859_1 ) ); // the recovery instance leaves it to the normal server
    }

    @Test
    void mdnsAnnouncement( @TempDir Path base ) throws Exception
    {
        int port = TestServer.freePort();
        // the port from the configuration, as at a usual start without the serverPort start property
        ServerPluginManager spm = TestServer.start( base, Map.of( "serverURL", "http://myhost.example:" + port + "/",
                                                                  "listener.port", String.valueOf( port ) ), new Properties() );
        // Registered after the first start, so the restart below is needed for the service to be
        // announced.
        spm.register( MDNSServletService.class, new Announced() );
        Launcher.restart(); // init with the registered service
        // what JmDNS itself has registered; multicast need not reach anyone in a test environment
        Field pluginField = Launcher.class.getDeclaredField( "plugin" );
        pluginField.setAccessible( true );
        Field dnsField = WebServerPlugin.class.getDeclaredField( "multicastDns" );
        dnsField.setAccessible( true );
        Field jmdnsField = MulticastDNS.class.getDeclaredField( "jmdns" );
        jmdnsField.setAccessible( true );
        JmDNSImpl jmdns = (JmDNSImpl)jmdnsField.get( dnsField.get( pluginField.get( null ) ) );
        assertEquals( 1, jmdns.getServices().size() );
        ServiceInfo info = jmdns.getServices().values().iterator().next();
        assertEquals( "_core-test._tcp.local.", info.getType() );
        // The service name is n followed by lowercase hex digits.
        assertTrue( info.getName().matches( "n[0-9a-f]+" ), info.getName() );
        assertEquals( port, info.getPort() );
        // The first byte of the TXT data is the length of the text, so substring(1) leaves the
        // announced URL, the server URL plus the servlet's path spec.
        assertEquals( "http://myhost.example:" + port + "/announced", new String( info.getTextBytes(), StandardCharsets.UTF_8 ).substring( 1 ) ); // TXT: length, text
    }

    /**
     * Gives the mDNS service a path spec and a service type; its service method only defers to
     * HttpServlet.
     */
    static class Announced extends HttpServlet implements MDNSServletService
    {
        @Override
        public String getPathSpec()
        {
            return "/announced";
        }

        @Override
        public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
        {
            super.service( req, resp );
        }

        @Override
        public String getMDNSServiceType()
        {
            return "_core-test._tcp.local.";
        }
    }
}
