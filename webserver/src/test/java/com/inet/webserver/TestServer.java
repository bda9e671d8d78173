package com.inet.webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import com.inet.host.Launcher;
import com.inet.plugin.ServerPluginManager;

/**
 * Starts the plugin the way the host's launcher does, on a base directory with the given configuration.
 */
public final class TestServer
{
    private TestServer()
    {
    }

    /**
     * Writes the configuration file into the base directory and starts the plugin.
     *
     * @param base the base directory
     * @param configuration the entries of configuration.properties
     * @param startProperties the start properties, for example serverPort
     * @return the plugin manager
     */
    public static ServerPluginManager start( Path base, Map<String, String> configuration, Properties startProperties )
    {
        Properties config = new Properties();
        config.putAll( configuration );
        // This overwrites any configuration.properties in the base directory, and must be written
        // before the launcher starts and reads it.
        try( OutputStream out = Files.newOutputStream( base.resolve( "configuration.properties" ) ) )
        {
            config.store( out, null );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        return Launcher.start( base.toFile(), startProperties );
    }

    /**
     * Starts the plugin with a plain connector on the given port given as start property.
     *
     * @param base the base directory
     * @param configuration the entries of configuration.properties
     * @param port the serverPort start property
     * @return the plugin manager
     */
    public static ServerPluginManager start( Path base, Map<String, String> configuration, int port )
    {
        Properties props = new Properties();
        props.setProperty( "serverPort", String.valueOf( port ) );
        return start( base, configuration, props );
    }

    /**
     * @return a port that is free at the moment
     */
    public static int freePort()
    {
        // Port 0 lets the system pick a port. The socket is closed again before returning, so the
        // port is only known to be free at that moment.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            return socket.getLocalPort();
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Sends a GET request.
     *
     * @param url the URL
     * @param headers pairs of header name and value
     * @return the response
     * @throws Exception if the request fails
     */
    public static HttpResponse<String> get( String url, String... headers ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( url ) );
        // Headers come as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for( int i = 0; i < headers.length; i += 2 )
        {
            request.header( headers[i], headers[i + 1] );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }
}
