// Stand-in for the host server (not the real framework): file, stream and URL helpers.
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Helpers for reading files, streams and URLs.
 */
public class IOFunctions
{
    /**
     * Read all bytes of a stream and close it.
     *
     * @param in the stream
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException
    {
        try( InputStream stream = in )
        {
            return stream.readAllBytes();
        }
    }

    /**
     * Read all bytes of a file.
     *
     * @param file the file
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( File file ) throws IOException
    {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Read all bytes that a URL delivers.
     *
     * @param url the URL
     * @return the bytes
     * @throws IOException if reading fails
     */
    public static byte[] getFileBuffer( URL url ) throws IOException
    {
        return readBytes( url.openStream() );
    }

    /**
     * Read a file as text, one character per byte (ISO-8859-1, a superset of ASCII).
     *
     * @param file the file
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readAsciiString( File file ) throws IOException
    {
        return new String( readBytes( file ), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Read a stream as text, one character per byte (ISO-8859-1, a superset of ASCII), and close it.
     *
     * @param in the stream
     * @return the text
     * @throws IOException if reading fails
     */
    public static String readAsciiString( InputStream in ) throws IOException
    {
        return new String( readBytes( in ), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Copy all bytes from a stream to another; both streams are closed afterwards.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException
    {
        try( InputStream source = in; OutputStream target = out )
        {
            source.transferTo( target );
        }
    }

    /**
     * A "data:" URL that holds the given bytes as Base64: {@code data:<mimeType>;base64,<data>}. It can
     * be read through the returned URL and through {@code new URL( url.toExternalForm() )}.
     *
     * @param mimeType the media type, e.g. "application/ssl-certificate-reader"
     * @param data the content
     * @return the URL
     */
    public static URL getDataUrl( String mimeType, byte[] data )
    {
        String spec = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( data );
        try
        {
            return new URL( null, spec, DataUrlStreamHandlerProvider.HANDLER );
        }
        catch( MalformedURLException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * The "file:" URL of a file path.
     *
     * @param path the file path
     * @return the URL
     * @throws MalformedURLException if no URL can be made of the path
     */
    public static URL getFileURL( String path ) throws MalformedURLException
    {
        return new File( path ).getAbsoluteFile().toURI().toURL();
    }

    /**
     * The file of a "file:" URL.
     *
     * @param url the URL
     * @return the file
     * @throws IllegalArgumentException if the URL is not a file URL
     */
    public static File getFile( URL url )
    {
        if( !"file".equalsIgnoreCase( url.getProtocol() ) )
        {
            throw new IllegalArgumentException( "Not a file URL: " + url );
        }
        try
        {
            return Paths.get( url.toURI() ).toFile();
        }
        catch( URISyntaxException e )
        {
            // URLs made by File.toURL() may contain unencoded characters like spaces
            return new File( url.getPath() );
        }
    }

    /**
     * Whether a path could leave the folder it is resolved against: it has a ".." segment (with '/' or
     * '\' as separator), a drive letter or a NUL character.
     *
     * @param path the path
     * @return true if the path must not be used
     */
    public static boolean isPathTraversal( String path )
    {
        if( path.indexOf( '\0' ) >= 0 || path.indexOf( ':' ) >= 0 )
        {
            return true;
        }
        for( String segment : path.split( "[/\\\\]" ) )
        {
            if( segment.equals( ".." ) )
            {
                return true;
            }
        }
        return false;
    }
}
